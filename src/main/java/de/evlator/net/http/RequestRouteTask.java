package de.evlator.net.http;

/**
 * Carries no parsing; the default no-op onProcess always ends as Done.
 */
public class RequestRouteTask extends HttpClientTask {
}
