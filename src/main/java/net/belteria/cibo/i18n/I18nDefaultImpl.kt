/*
 * Supplies the built-in German and English user texts for error and notification codes as one
 * nested lookup table. The outer map is keyed by language tag ("de", "en"). The inner map is keyed
 * by Keys.error or Keys.notification results, or by literal dotted strings for notification action
 * buttons and the service notification. An error key can also take an ErrorLocation, so one code
 * may have a generic text plus CheckIn or CheckOut variants. Texts keep their placeholders
 * verbatim, both percent-delimited like %Stop% and hyphen-delimited like -time-, and nothing here
 * fills them in.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode

/**
 * The table is the only state, so instances are interchangeable. Each construction builds its own
 * copy of the nested maps, because translations is an initialized instance property. The German
 * and English tables hold the same key set: every error code with the same location variants,
 * every notification code, and the five literal Notification keys. An entry added to one language
 * without its counterpart leaves that key present in only one inner map.
 */
class I18nDefaultImpl : I18nSource {

    /**
     * Built with mapOf, so both levels are read-only. Where two pairs yield equal keys, the later
     * pair silently replaces the earlier one, so the generic and location-specific Keys.error
     * calls for one code must produce distinct keys. Variant coverage differs per code.
     * LocationServicesDisabled, MissingLocationPermission, NoInternetConnection and NoStopsNearby
     * have generic, CheckIn and CheckOut texts. InvalidTrafficNetwork,
     * UserDataOrganizationNameNotAvailable and UserNotLoggedIn have generic and CheckIn texts, and
     * the rest have only generic ones. For example, NoStopsNearby with CheckOut asks the user to
     * go to the final stop.
     */
    override val translations = mapOf(
        "de" to mapOf(
            Keys.error(ErrorCode.ActiveCheckIn) to "Sie haben auf einem anderen Gerät eine gültige Fahrterlaubnis. Bitte checken Sie auf dem anderen Gerät zuerst aus um erneut hier einzuchecken",
            Keys.error(ErrorCode.CouldNotGetCurrentPosition) to "Ihre aktuelle Position konnte nicht bestimmt werden.",
            Keys.error(ErrorCode.DetectedMockLocation) to "Es wird versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet.",
            Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Die ausgewählte Haltestelle liegt außerhalb des Tarifgebietes. Ein Check-in Prozess ist daher nicht möglich.",
            Keys.error(ErrorCode.InvalidTrafficNetwork) to "Die ausgewählte Haltestelle liegt außerhalb des Tarifgebietes.",
            Keys.error(ErrorCode.LocationServicesDisabled) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones.",
            Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um einchecken zu können.",
            Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to "Ihre Position konnte nicht ermittelt werden, bitte aktivieren Sie die Ortungsfunktion ihres Smartphones, um auschecken zu können.",
            Keys.error(ErrorCode.MissingLocationPermission) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung.",
            Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um einchecken zu können.",
            Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to "Ihre Position konnte nicht ermittelt werden, bitte erteilen Sie die Standort-Berechtigung, um auschecken zu können.",
            Keys.error(ErrorCode.NoActiveCheckIn) to "Sie haben diese Fahrt bereits beendet.",
            Keys.error(ErrorCode.NoInternetConnection) to "Es konnte keine Verbindung zum Internet hergestellt werden.",
            Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-in Prozess ist daher nicht möglich.",
            Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to "Es konnte keine Verbindung zum Internet hergestellt werden. Ein Check-out Prozess ist daher nicht möglich.",
            Keys.error(ErrorCode.NoOrderWindowAvailable) to "Für diesen Anfragezeitraum stehen keine Daten bereit.",
            Keys.error(ErrorCode.NoPaymentProviderAvailable) to "Kein Bezahlverfahren hinterlegt.",
            Keys.error(ErrorCode.NoPaymentProviderAvailableForUser) to "Kein Bezahlverfahren hinterlegt.",
            Keys.error(ErrorCode.NoStopsNearby) to "Sie befinden sich nicht in der Nähe einer Haltestelle.",
            Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to "Sie befinden sich nicht in der Nähe einer Haltestelle. Um einzuchecken begeben Sie sich bitte zur Starthaltestelle.",
            Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to "Sie befinden sich nicht in der Nähe einer Haltestelle. Um auszuchecken begeben Sie sich bitte zur Endhaltestelle.",
            Keys.error(ErrorCode.ReducedAccuracyLocations) to "Bitte gewähren Sie den Zugriff auf Ihren genauen Standort.",
            Keys.error(ErrorCode.RequestFailed) to "Ihre Anfrage ist fehlgeschlagen. Bitte versuchen Sie es erneut.",
            Keys.error(ErrorCode.RequestTimeOut) to "Zeitüberschreitung der Anforderung. Bitte versuchen Sie es erneut.",
            Keys.error(ErrorCode.StopNotMatchingCoordinate) to "Die Koordinaten der übergebenen Haltestelle sind nicht korrekt.",
            Keys.error(ErrorCode.UnknownError) to "Bei der Bearbeitung Ihrer Anfrage ist ein Fehler aufgetreten. Bitte versuchen sie es zu einem späteren Zeitpunkt noch einmal.",
            Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support.",
            Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable) to "Ihre Nutzerdaten können nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort.",
            Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable, ErrorLocation.CheckIn) to "Sie können sich nicht einchecken, weil Ihre Nutzerdaten nicht vollständig geladen wurden. Bitte melden Sie sich in der App ab und erneut an. Hinweis: Sie benötigen dafür Ihr aktuelles Passwort.",
            Keys.error(ErrorCode.PriceCalculation) to "Es ist ein Fehler bei der Preisberechnung aufgetreten.",
            Keys.error(ErrorCode.UserNotLoggedIn) to "Bitte melden Sie sich an.",
            Keys.error(ErrorCode.UserNotLoggedIn, ErrorLocation.CheckIn) to "Bitte melden Sie sich an um einzuchecken.",
            Keys.notification(NotificationCode.CheckOutFinished) to "Sie wurden am %Date% um %Time% Uhr an der Haltestelle %Stop% erfolgreich ausgecheckt.",
            Keys.notification(NotificationCode.CheckOutStarted) to "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt.",
            Keys.notification(NotificationCode.DetectedMockLocation) to "Es wurde versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet. Sie werden daher ausgecheckt. Ihre Ticketinformationen und Preise können Sie sich über \"Meine Fahrten\" ansehen.",
            Keys.notification(NotificationCode.ExitVehicleNoTransitStationBeOut) to "Sie haben Ihr Ziel erreicht, Sie werden ausgecheckt.",
            Keys.notification(NotificationCode.ExitVehicleNoTransitStationSuggestion) to "Sind Sie aus dem Fahrzeug ausgestiegen? Denken Sie daran sich am Ende der Fahrt auszuchecken.",
            Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "Sie haben das Tarifgebiet verlassen. Sie haben kein gültiges Ticket mehr für diese Fahrt.",
            Keys.notification(NotificationCode.LeftValidTrafficNetworkWarning) to "Sie werden bald das Tarifgebiet verlassen.",
            Keys.notification(NotificationCode.MaxStopStayDurationExceeded) to "Sie haben die maximale Wartezeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken.",
            Keys.notification(NotificationCode.MaxStopStayDurationExceededLastWarning) to "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!",
            Keys.notification(NotificationCode.MaxStopStayDurationExceededWarning) to "Sie haben seit %CurrentDuration% Minuten den Standort nicht verlassen. Wollen Sie die Fahrt fortsetzen?",
            Keys.notification(NotificationCode.MaxTravelTimeExceeded) to "Sie haben die maximale Fahrzeit von %MaxDuration% Minuten überschritten. Sie werden jetzt ausgecheckt. Falls Sie Ihre Fahrt fortsetzen wollen, müssen Sie sich erneut einchecken.",
            Keys.notification(NotificationCode.MaxTravelTimeExceededLastWarning) to "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets und Sie werden automatisch ausgecheckt. Danach müssen Sie sich erneut einchecken!",
            Keys.notification(NotificationCode.MaxTravelTimeExceededWarning) to "Sie sind seit %CurrentDuration% Minuten mit Bussen und Bahnen unterwegs. Nach %MaxDuration% Minuten endet die Gültigkeit Ihres Tickets.",
            Keys.notification(NotificationCode.MissingLocationPermission) to "Fehlende Zugriffsberechtigung auf die Ortungsdienste. Sie werden jetzt ausgecheckt.",
            Keys.notification(NotificationCode.RemindToCheckOut) to "Sind Sie noch mit Bus und Bahn unterwegs? Wollen Sie die Fahrt fortsetzen?",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportBeOut) to "Sie werden jetzt an der Haltestelle %Stop% ausgecheckt.",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportSuggestion) to "Sind Sie aus dem Fahrzeug ausgestiegen? Denken Sie daran sich am Ende der Fahrt auszuchecken.",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportWarning) to "Offensichtlich sind Sie nicht mehr mit Bus und Bahn unterwegs. Sie werden in 2 Minuten an der Haltestelle %Stop% ausgecheckt.",
            "Notification.Action.CheckOut" to "Auschecken",
            "Notification.Action.Continue" to "Weiterfahren",
            "Notification.Action.Close" to "Schließen",
            "Notification.Service.Started" to "Ihr Check-In wird verarbeitet...",
            "Notification.Service.CheckedIn" to "Check-In aktiv seit -time- Uhr am -date- ab -from-"
        ),
        "en" to mapOf(
            Keys.error(ErrorCode.ActiveCheckIn) to "You have a valid ticket on another device. Please check out on the other device first to check in here again.",
            Keys.error(ErrorCode.CouldNotGetCurrentPosition) to "Your current position could not be determined.",
            Keys.error(ErrorCode.PriceCalculation) to "An error occurred while calculating the price.",
            Keys.error(ErrorCode.DetectedMockLocation) to "An attempt is being made to manipulate the GPS location using third party software. This is not allowed due to the terms of use.",
            Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "The selected stop is outside the fare area. Therefore, a check-in process is not possible.",
            Keys.error(ErrorCode.InvalidTrafficNetwork) to "The selected stop is outside the fare area.",
            Keys.error(ErrorCode.LocationServicesDisabled) to "Your location could not be determined, please enable the location feature of your smartphone.",
            Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to "Your position could not be determined, please enable the location feature of your smartphone to check in.",
            Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to "Your position could not be determined, please enable your smartphone's location feature to be able to check out.",
            Keys.error(ErrorCode.MissingLocationPermission) to "Your location could not be determined, please grant location permission.",
            Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to "Your location could not be determined, please grant location permission to check in.",
            Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to "Your location could not be determined, please grant the location permission to be able to check out.",
            Keys.error(ErrorCode.NoActiveCheckIn) to "You have already completed this trip.",
            Keys.error(ErrorCode.NoInternetConnection) to "Could not connect to the Internet.",
            Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to "No connection to the Internet could be established. Therefore, a check-in process is not possible.",
            Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to "No connection to the Internet could be established. Therefore, a check-out process is not possible.",
            Keys.error(ErrorCode.NoOrderWindowAvailable) to "No data available for this request period.",
            Keys.error(ErrorCode.NoPaymentProviderAvailable) to "No payment method stored.",
            Keys.error(ErrorCode.NoPaymentProviderAvailableForUser) to "No payment method stored.",
            Keys.error(ErrorCode.NoStopsNearby) to "You are not near a stop.",
            Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to "You are not near a stop. To check in, please proceed to the starting stop.",
            Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to "You are not near a stop. To check out, please proceed to the final stop.",
            Keys.error(ErrorCode.ReducedAccuracyLocations) to "Please grant access to your exact location.",
            Keys.error(ErrorCode.RequestFailed) to "Your request has failed. Please try again.",
            Keys.error(ErrorCode.RequestTimeOut) to "Request timed out. Please try again.",
            Keys.error(ErrorCode.StopNotMatchingCoordinate) to "The coordinates of the specified stop are not correct.",
            Keys.error(ErrorCode.UnknownError) to "An error occurred while processing your request. Please try again at a later time.",
            Keys.error(ErrorCode.UserBlocked) to "You are blocked in the TicketShop. Please contact the support.",
            Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable) to "Your user data cannot be fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this.",
            Keys.error(ErrorCode.UserDataOrganizationNameNotAvailable, ErrorLocation.CheckIn) to "You cannot check in because your user data was not fully loaded. Please log out of the app and log in again. Note: You will need your current password to do this.",
            Keys.error(ErrorCode.UserNotLoggedIn) to "Please log in.",
            Keys.error(ErrorCode.UserNotLoggedIn, ErrorLocation.CheckIn) to "Please log in to check in.",
            Keys.notification(NotificationCode.CheckOutFinished) to "You were successfully checked out at %Date% at %Time% at %Stop%.",
            Keys.notification(NotificationCode.CheckOutStarted) to "You are now checked out at the %Stop% stop.",
            Keys.notification(NotificationCode.DetectedMockLocation) to "An attempt was made to manipulate the GPS location using third party software. This is not allowed due to the terms of use. You will therefore be checked out. You can view your ticket information and prices via \"My Rides\".",
            Keys.notification(NotificationCode.ExitVehicleNoTransitStationBeOut) to "You have reached your destination, you have been checked out.",
            Keys.notification(NotificationCode.ExitVehicleNoTransitStationSuggestion) to "Did you exit the vehicle? Remember to check out at the end of the ride.",
            Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "You have left the fare area. You no longer have a valid ticket for this trip.",
            Keys.notification(NotificationCode.LeftValidTrafficNetworkWarning) to "You will soon leave the fare area.",
            Keys.notification(NotificationCode.MaxStopStayDurationExceeded) to "You have exceeded the maximum wait time of %MaxDuration% minutes. You will now be checked out. If you wish to continue your journey, you will need to check in again.",
            Keys.notification(NotificationCode.MaxStopStayDurationExceededLastWarning) to "You have not left the location for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire and you will be automatically checked out. After that you will have to check in again!",
            Keys.notification(NotificationCode.MaxStopStayDurationExceededWarning) to "You have not left the location for %CurrentDuration% minutes. Do you want to continue the trip?",
            Keys.notification(NotificationCode.MaxTravelTimeExceeded) to "You have exceeded the maximum travel time of %MaxDuration% minutes. You are now checked out. If you want to continue your ride, you will need to check in again.",
            Keys.notification(NotificationCode.MaxTravelTimeExceededLastWarning) to "You have been traveling by buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket expires and you are automatically checked out. After that you will have to check in again!",
            Keys.notification(NotificationCode.MaxTravelTimeExceededWarning) to "You have been traveling on buses and trains for %CurrentDuration% minutes. After %MaxDuration% minutes, your ticket will expire.",
            Keys.notification(NotificationCode.MissingLocationPermission) to "Missing permission to access location services. You are now checked out.",
            Keys.notification(NotificationCode.RemindToCheckOut) to "Are you still traveling by bus or train? Do you want to continue your journey?",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportBeOut) to "You will be checked out at %Stop% now.",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportSuggestion) to "Did you get out of the vehicle? Remember to check out at the end of the ride.",
            Keys.notification(NotificationCode.StoppedUsingPublicTransportWarning) to "Obviously, you are no longer traveling by bus or train. You will be checked out at %Stop% in 2 minutes.",
            "Notification.Action.CheckOut" to "Check out",
            "Notification.Action.Continue" to "Continue",
            "Notification.Action.Close" to "Close",
            "Notification.Service.Started" to "Your check-in is being processed...",
            "Notification.Service.CheckedIn" to "Check-in active since -time- on -date- from -from-"
        )
    )
}
