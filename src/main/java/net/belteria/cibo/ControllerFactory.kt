/*
 * Builds the Controller for callers. It first sets up logging, then creates a Configuration, and
 * then returns either a plain ControllerImpl or a Proxy that wraps one, depending on a boolean
 * shared preference. Both paths build the inner controller through createController, which writes
 * to the first path that LogFileHelper reports. The other functions change logging or the service
 * notification builder for the whole process.
 */
package net.belteria.cibo

import android.content.Context
import kotlin.collections.first
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.configuration.factory.ConfigurationFactory
import net.belteria.cibo.service.Proxy
import net.belteria.cibo.service.ServiceNotificationBuilder
import net.belteria.cibo.service.setDefaultServiceNotificationBuilder
import net.belteria.cibo.util.LogFileHelper
import net.belteria.common.logger.LoggingConfiguration
import net.belteria.common.logger.Logging
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.logger.consoleOutputAppender
import net.belteria.common.util.AndroidContext
import net.belteria.tracking.TrackingControllerFactory

object ControllerFactory
{
    fun create(organization: String,
               client: String,
               url: String,
               ctx: Context,
               delegate: Controller.Delegate?): Controller?
    {
        val androidContext = AndroidContext(ctx)
        val logFileHelper = LogFileHelper(androidContext)
        // Registers the helper's DEBUG-level appender before the configuration is built, so the
        // error logged below can be recorded.
        logFileHelper.addAppender(LoggingLevel.DEBUG)
        val configuration: Configuration = try
        {
            ConfigurationFactory().create(organization, client, url, emptyList())
        }
        catch (thr: Throwable)
        {
            Logging.logger("ControllerFactory").error(thr) { "Failed to create configuration." }
            // A configuration failure returns null instead of throwing, so callers must handle a
            // missing controller.
            return null
        }

        val useNonServiceController: Boolean
        ctx.getSharedPreferences("net.belteria.cibo", Context.MODE_PRIVATE).let {
            // An absent key reads as false, so the Proxy path is used unless this preference was
            // set to true.
            useNonServiceController = it.getBoolean("CreateNonServiceController", false)
        }

        return if (useNonServiceController)
        {
            val result = createController(configuration, ctx)
            if (delegate != null)
            {
                result.addDelegate(delegate)
            }
            result
        }
        else
        {
            val proxy = Proxy(createController(configuration, ctx), configuration, ctx)
            if (delegate != null)
            {
                // The delegate goes on the proxy, not on the wrapped controller.
                proxy.addDelegate(delegate)
            }
            proxy
        }
    }

    fun getLogFilePaths(ctx: Context): List<String>
    {
        val androidContext = AndroidContext(ctx)
        val logFileHelper = LogFileHelper(androidContext)
        // Creates a new helper on each call and adds no appender; it only reports paths.
        return logFileHelper.getLogFilePaths()
    }

    fun setConsoleLoggingEnabled(value: Boolean)
    {
        if (value)
        {
            LoggingConfiguration().addAppender(consoleOutputAppender())
        }
        else
        {
            LoggingConfiguration().removeAppender(consoleOutputAppender())
        }
    }

    fun setServiceNotificationBuilder(builder: ServiceNotificationBuilder)
    {
        setDefaultServiceNotificationBuilder(builder)
    }

    internal fun createController(config: Configuration,
                                  context: Context): Controller
    {
        val androidContext = AndroidContext(context)
        // first() throws NoSuchElementException when no path is returned, and create does not
        // catch this.
        val logFilePath = LogFileHelper(androidContext).getLogFilePaths().first()

        // The tracking factory is passed as a lambda, so ControllerImpl can build the tracking
        // controller from a configuration later; the lambda captures the raw Context.
        return ControllerImpl(config,
                              null,
                              androidContext,
                              { cfg -> TrackingControllerFactory.create(cfg, context) },
                              logFilePath
        )
    }
}
