package net.belteria.cibo.configuration

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.factory.ConfigurationFactory
import net.belteria.common.geo.Coordinate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigurationFactoryTest {

    private val nuremberg = Coordinate(49.4521, 11.0767)
    private val aachen = Coordinate(50.7753, 6.0839)

    @Test
    fun demoIsPickedForTheDemoOrganizationAndClient() {
        val config = ConfigurationFactory().create("Demo", "DEMO", " https://backend.example ", emptyList())

        assertEquals("demo", config.organization)
        assertEquals("https://backend.example", config.baseUrl)
        assertTrue(config.areaOfValidity.isAllowed(nuremberg))
        assertFalse(config.areaOfValidity.isAllowed(aachen))
    }

    @Test
    fun easyConnectIsPickedThroughItsCommonOption() {
        val options = listOf(CommonOption("EasyConnect", "true"))
        val config = ConfigurationFactory().create("demo", "demo", "https://backend.example", options)

        assertTrue(config.areaOfValidity.isAllowed(aachen))
        assertFalse(config.areaOfValidity.isAllowed(nuremberg))
    }
}
