/*
 * Derives the scheme, host and port for reaching a device from its url in dotcom.cfg, read through
 * DotcomConfig.getConfig when the object is constructed. A device that is unknown or has no url
 * fails at once with IMException.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * How to reach a device's server over HTTP: from the device's URL in the configuration.
 */
public class HttpSettings {
    private final URL m_url;

    public HttpSettings(String deviceId) throws IMException, MalformedURLException {
        DotcomDevice device = DotcomConfig.getConfig().getDevice(deviceId);
        if (device == null || device.getUrl() == null) {
            throw new IMException("No URL is configured for device " + deviceId);
        }
        m_url = new URL(device.getUrl());
    }

    public String getScheme() {
        return m_url.getProtocol();
    }

    public String getHost() {
        return m_url.getHost();
    }

    public int getPort() {
        return m_url.getPort() == -1 ? m_url.getDefaultPort() : m_url.getPort();
    }
}
