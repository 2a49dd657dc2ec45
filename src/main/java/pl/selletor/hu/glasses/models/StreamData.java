/*
 * Holds a stream's display name and URL, as passed to CommunicationService.startStreamMp3.
 */
package pl.selletor.hu.glasses.models;

public class StreamData {
    private String name;
    private String url;

    public StreamData(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
