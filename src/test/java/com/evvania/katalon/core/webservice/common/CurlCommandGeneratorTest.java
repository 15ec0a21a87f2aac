/*
 * Builds six POST requests as HAR entries with one helper, turns each into a curl command with
 * CurlCommandGenerator, and runs it through bash against a local pet store server. The server
 * records the fields it parsed from each request. Entries 4 and 5 send the same data as entries 1
 * and 2 in another form: a form's already-encoded text, and a multipart body with bare line feeds.
 * Both pairs must therefore yield equal fields. Every request must also get status 201.
 */
package com.evvania.katalon.core.webservice.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarNameValuePair;
import net.lightbody.bmp.core.har.HarPostData;
import net.lightbody.bmp.core.har.HarPostDataParam;
import net.lightbody.bmp.core.har.HarRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.sut.PetStoreServer;

/**
 * The cURL commands of recorded requests (JSON body, form, multipart, file upload, a form's encoded text, a multipart
 * body with bare line feeds) run with curl against the pet store stand-in, which reads the same fields as the
 * recorded request had.
 */
class CurlCommandGeneratorTest {

    /**
     * Every entry carries this Basic Authorization header, built from "admin:secret", so the
     * generated commands have to pass headers through.
     */
    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes());

    @Test
    void commandsSendTheRecordedRequests(@TempDir Path dir) throws Exception {
        // Port 0 picks a free port; the URLs are built from getBaseUrl.
        PetStoreServer sut = PetStoreServer.start(0);
        try {
            String url = sut.getBaseUrl();
            // This form entry has no text, only params, whose values contain '&' and '=' that the
            // command must encode. For example, "Max & Co" has to arrive as one field and not be
            // split at the '&'.
            HarEntry form = har(url + "/pets", "application/x-www-form-urlencoded", null, null);
            form.getRequest().getPostData().setParams(List.of(new HarPostDataParam("name", "Max & Co"),
                    new HarPostDataParam("tag", "cat=1")));
            // "a photo of Tom" plus its line feed is 15 bytes, the size the server reports for the
            // upload.
            Path photo = Files.writeString(dir.resolve("photo.txt"), "a photo of Tom\n");
            List<HarEntry> entries = List.of(
                    har(url + "/pets", "application/json", "{\n  \"name\": \"Bella\",\n  \"tag\": \"dog's toy\"\n}", null),
                    form,
                    har(url + "/pets", "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; "
                            + "name=\"name\"\r\n\r\nLuna\r\n--XyZ\r\nContent-Disposition: form-data; name=\"tag\"\r\n\r\n"
                            + "bird\r\n--XyZ--\r\n", null),
                    har(url + "/pets/2/photo", "multipart/form-data; boundary=old", null, "FILE_UPLOAD:" + photo),
                    har(url + "/pets", "application/x-www-form-urlencoded", "name=Max+%26+Co&tag=cat%3D1", null),
                    har(url + "/pets", "multipart/form-data; boundary=XyZ", "--XyZ\nContent-Disposition: form-data; "
                            + "name=\"name\"\n\nLuna\n--XyZ\nContent-Disposition: form-data; name=\"tag\"\n\nbird\n--XyZ--\n",
                            null));
            for (HarEntry entry : entries) {
                String command = CurlCommandGenerator.generateCurlCommand(entry);
                // --silent hides curl's progress output, and --show-error still writes errors to
                // stderr, which the failure message below includes.
                Process curl = new ProcessBuilder("bash", "-c", command + " --silent --show-error").start();
                assertEquals(0, curl.waitFor(), command + new String(curl.getErrorStream().readAllBytes(),
                        StandardCharsets.UTF_8));
            }
            // The server records requests in the order they arrived, so index i matches entry i.
            List<PetStoreServer.Request> seen = sut.getRequests();
            assertEquals(Map.of("name", "Bella", "tag", "dog's toy"), seen.get(0).fields());
            assertEquals(Map.of("name", "Max & Co", "tag", "cat=1"), seen.get(1).fields());
            assertEquals(Map.of("name", "Luna", "tag", "bird"), seen.get(2).fields());
            assertEquals(Map.of("file", "photo.txt (15 bytes: a photo of Tom)"), seen.get(3).fields());
            assertEquals(seen.get(1).fields(), seen.get(4).fields());
            assertEquals(seen.get(2).fields(), seen.get(5).fields());
            assertEquals(List.of(201, 201, 201, 201, 201, 201), seen.stream().map(PetStoreServer.Request::status).toList());
        } finally {
            sut.stop();
        }
    }

    /**
     * The Content-Type header and the post data's MIME type are set to the same value; text and
     * comment may be null, as the form and upload entries use.
     */
    private static HarEntry har(String url, String mimeType, String text, String comment) {
        HarRequest request = new HarRequest();
        request.setMethod("POST");
        request.setUrl(url);
        request.getHeaders().add(new HarNameValuePair("Content-Type", mimeType));
        request.getHeaders().add(new HarNameValuePair("Authorization", AUTH));
        HarPostData postData = new HarPostData();
        postData.setMimeType(mimeType);
        postData.setText(text);
        postData.setComment(comment);
        request.setPostData(postData);
        HarEntry entry = new HarEntry();
        entry.setRequest(request);
        return entry;
    }
}
