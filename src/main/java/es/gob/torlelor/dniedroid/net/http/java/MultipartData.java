package es.gob.torlelor.dniedroid.net.http.java;

import text.TextBuilder;

import android.content.Context;
import android.net.Uri;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** 
  <p>Builder of a multipart/form-data request body.</p>
  <pre class="brush: java; light: false">
  MultipartData multipartData = new MultipartData();
  multipartData.addPart("name", value);
  HTTPClient httpClient = new HTTPClient(url, multipartData);
  int result = httpClient.getResponse();
  </pre> */
public class MultipartData {

    /* Fields */
    private final String boundary;
    private final ByteArrayOutputStream buffer;
    private final Charset charset;

    /** <p>Create a builder for multipart request. <code>UTF-8</code> charset
     * will be used.</p>
     * @see #MultipartData(Charset)
     * @see #MultipartData(Charset, String) */
    public MultipartData() {
        this(StandardCharsets.UTF_8, null);
    }

    /** <p>Create a builder for multipart request with a generated boundary.</p>
     * @param charset Charset
     * @see #MultipartData()
     * @see #MultipartData(Charset, String)
     * @see #addPart(String, Uri, Context)
     * @see #addPart(String, File)
     * @see #addPart(String, String)  */
    public MultipartData(final Charset charset) {
    	this(charset, null);
    }

    /** <p>Create a builder for multipart request. The boundary will be 'hook'
     * between parameters.</p>
     * @param charset Charset
     * @param boundary Boundary to make custom boundary. The real boundary
     * will be added a '--' as prefix. Optional.
     * @see #MultipartData()
     * @see #MultipartData(Charset)
     * @see #addPart(String, Uri, Context)
     * @see #addPart(String, File)
     * @see #addPart(String, String)  */
    public MultipartData(final Charset charset, final String boundary) {
        // Without a custom boundary, one is made from dashes plus the first 9 characters of a
        // random UUID, e.g. dashes followed by "1b4e28ba-".
        this.boundary = boundary != null ? boundary :
            TextBuilder.of("---------------------------")
                .append(UUID.randomUUID().toString().substring(0, 9)).toString();
        // All parts are collected in memory, so large files cost their full size in heap.
        this.buffer = new ByteArrayOutputStream();
        this.charset = charset;
    }

    /** <p>Add a file to post (request)</p>
     * @see #addPart(String, Uri, Context)
     * @see #addPart(String, String) */
    public void addPart(final String fieldKey, final File file) throws IOException {
        ToolBox.notNull(fieldKey, file);
        // Each part starts with "--" plus the boundary and CRLF; the header lines end with an
        // empty CRLF line before the content.
        buffer.write(TextBuilder.of("--").append(boundary).append("\r\n").toString().getBytes(charset));
        buffer.write(("Content-Disposition: form-data; name=\"" + fieldKey 
        		+ "\";filename=\"" + file.getName() + "\"\r\n").getBytes(charset));
        // guessContentTypeFromName returns null for unknown extensions, and then "null" is written
        // as the type.
        buffer.write(TextBuilder.of("Content-Type: ").append(
                URLConnection.guessContentTypeFromName(file.getName())).append("\r\n").toString().getBytes(charset));
        buffer.write("\r\n".getBytes(charset));
        // The file is read fully into the buffer after its headers and is followed by CRLF before
        // the next part.
        final FileInputStream is = new FileInputStream(file);
        buffer.write(ToolBox.streamToByteArray(is));
        buffer.write("\r\n".getBytes(charset));
    }

    /** <p>Get the boundary used. The real boundary should be prepended
     * '--' prefix</p>
     * @return Boundary
     * @see #getContentTypeProperty() */
    public String getBoundary() {
        return boundary;
    }

    /** <p>
     * Get the Content-Type property value for this builder to add to
     * <code>Content-Type</code> header</p>
     * @return Content type to add as property */
    public String getContentTypeProperty() {
        return TextBuilder.of("multipart/form-data; boundary=").append(this.boundary).toString();
    }

    /** <p>Add a file contained in <code>Uri</code> to post (request)</p>
     * @see #addPart(String, File)
     * @see #addPart(String, String)  */
    public void addPart(final String fieldKey, final Uri fileUri, final Context context) throws IOException {
        ToolBox.notNull(fieldKey, fileUri, context);
        // Only the name after the last '/' is used as filename, e.g. "docs/a.pdf" gives "a.pdf".
        String path = fileUri.getLastPathSegment();
        if (path != null && path.contains("/")) {
            int i32Pos = path.lastIndexOf('/');
            path = path.substring(i32Pos + 1);
        }
        buffer.write(TextBuilder.of("--").append(boundary).append("\r\n").toString().getBytes(charset));
        buffer.write(("Content-Disposition: form-data; name=\"" + fieldKey + "\"; filename=\"" + path + "\"\r\n").getBytes(charset));
        buffer.write(TextBuilder.of("Content-Type: ").append(
                URLConnection.guessContentTypeFromName(path)).append("\r\n").toString().getBytes(charset));
        buffer.write("\r\n".getBytes(charset));
        // The content resolver may return null here, and this stream is read into the buffer like
        // a file.
        final InputStream is = context.getContentResolver().openInputStream(fileUri);
        buffer.write(ToolBox.streamToByteArray(is));
        buffer.write("\r\n".getBytes(charset));
    }

    /** <p>Finish and get the boundary data as byte array to use with OutputStream</p>
     * @return Boundary data completed
     * @throws IOException */
    public byte[] finishData() throws IOException {
        // Closing delimiter is "--" + boundary + "--" CRLF; after this call further addPart calls
        // would follow the end marker.
        buffer.write(TextBuilder.of("--").append(this.boundary).append("--").append("\r\n").toString().getBytes(this.charset));
        buffer.flush();
        buffer.close();
        return buffer.toByteArray();
    }

    /** <p>Add a plain text parameter</p>
     * @see #addPart(String, File)
     * @see #addPart(String, Uri, Context)  */
    public void addPart(final String key, final String value) throws IOException {
        ToolBox.notNull(key, value);
        buffer.write(TextBuilder.of("--").append(this.boundary).append("\r\n").toString().getBytes(this.charset));
        buffer.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n").getBytes(this.charset));
        buffer.write("\r\n".getBytes(this.charset));
        // The value is written raw in this charset, with no escaping.
        buffer.write(value.getBytes(this.charset));
        buffer.write("\r\n".getBytes(this.charset));
    }
}
