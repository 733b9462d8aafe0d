package ge.nikadigital.flashtaxi.driver

/** აპლიკაციის მდგომარეობა: არის თუ არა წინა პლანზე */
object AppState {

    /**
     * Volatile so a write on one thread is seen by every reader.
     */
    @Volatile
    var inForeground = false

}
