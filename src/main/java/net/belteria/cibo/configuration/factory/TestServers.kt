package net.belteria.cibo.configuration.factory

/**
 * Hosts of test servers; a url containing one of them is treated as a test server.
 */
object TestServers {

    private val urls = listOf(
            "test-host-01.example",
        "test-host-02.example",
        "test-host-03.example",
        "test-host-04.example",
        "test-host-05.example",

            "",
        "test-host-06.example",
        "test-host-07.example",
        "test-host-08.example",
        "test-host-09.example",
        "test-host-10.example",

            "test-host-11.example",
        "test-host-12.example",
        "test-host-13.example"
    )

    fun contains(url: String) = urls.any { url.contains(it) }
}
