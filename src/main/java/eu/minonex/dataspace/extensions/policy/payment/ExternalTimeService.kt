/*
 * Fetches the current UTC timestamp with a blocking HTTP GET, rejects non-2xx responses and reads
 * the utc_iso field from the JSON body, reusing one client and mapper per instance.
 */
package eu.minonex.dataspace.extensions.policy.payment

import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.eclipse.edc.spi.monitor.Monitor

/**
 * Wrapper around the external time API at utctime.app
 */
class ExternalTimeService(private val monitor: Monitor, private val url: String) {

    /**
     * Connect timeout bounds connection setup only; the 5-second request timeout covers waiting
     * for the response.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .build()

    private val objectMapper = ObjectMapper()

    /**
     * Fetches the current UTC time from the url handed in (by default https://utctime.app/api/now)
     * @return ISO-8601 UTC timestamp
     */
    fun getExternalTime(): String {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(5))
            .GET()
            .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

        if (response.statusCode() !in 200..299) {
            throw IllegalStateException("External time API returned HTTP ${response.statusCode()}")
        }

        val json = objectMapper.readTree(response.body())
        // path yields a missing node instead of null when utc_iso is absent, so no
        // NullPointerException occurs here.
        return json.path("utc_iso").asText()
    }
}
