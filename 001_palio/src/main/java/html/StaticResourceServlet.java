package html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the resource a subclass finds for the request: its content type, length, modification
 * time (answering 304 when the browser's copy is as new) and file name.
 */
public abstract class StaticResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Whether a request without resource is answered with 404; false when the subclass answers it itself. */
	protected boolean serveNotFound = true;

	/** The resource the request asks for, or null (then the subclass has answered, or 404, see serveNotFound). */
	protected abstract StaticResource getStaticResource(HttpServletRequest request, HttpServletResponse response) throws IOException;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StaticResource resource = getStaticResource(request, response);
		if (resource == null) {
			if (serveNotFound) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}
		try (InputStream in = resource.content) {
			long since;
			try {
				since = request.getDateHeader("If-Modified-Since");
			} catch (IllegalArgumentException e) {
				since = -1;
			}
			// HTTP dates carry whole seconds only
			if (since != -1 && resource.lastModified / 1000 <= since / 1000) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			response.setContentType(resource.mimeType != null ? resource.mimeType : "application/octet-stream");
			response.setContentLengthLong(resource.size);
			response.setDateHeader("Last-Modified", resource.lastModified);
			String disposition = resource.asAttachment ? "attachment" : "inline";
			if (resource.fileName != null) {
				disposition += "; filename=\"" + resource.fileName.replaceAll("[^\\x20-\\x7E]|[\"\\\\]", "_")
						+ "\"; filename*=UTF-8''" + URLEncoder.encode(resource.fileName, "UTF-8").replace("+", "%20");
			}
			response.setHeader("Content-Disposition", disposition);
			OutputStream out = response.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		}
	}

	/** A resource to send: name, type, modification time (ms), length in bytes and content. */
	protected static class StaticResource {

		final String fileName;
		final String mimeType;
		final long lastModified;
		final long size;
		final InputStream content;
		final boolean asAttachment;

		public StaticResource(String fileName, String mimeType, long lastModified, long size, InputStream content, boolean asAttachment) {
			this.fileName = fileName;
			this.mimeType = mimeType;
			this.lastModified = lastModified;
			this.size = size;
			this.content = content;
			this.asAttachment = asAttachment;
		}
	}
}
