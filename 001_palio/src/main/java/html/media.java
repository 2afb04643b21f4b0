/*
 * Serves a stored binary object over HTTP as a static resource, chosen by request parameters.
 * getStaticResource resolves the instance and asks getMedia to build a PMedia from the _Option
 * parameter. It then fills in the file name, timestamp, attachment flag and size, and request
 * parameters override the stored values where they are given. getMedia verifies the query-string
 * checksum for media that need one before returning it. Failures are written to the response
 * through run's error formatters, and null is returned.
 */
package html;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.modules.Newser;
import palio.pelements.PMedia;

public final class media extends StaticResourceServlet{

	/**
	 * _Option picks the source. Palio reads the instance's own media by numeric ID. NewserImage
	 * and NewserMedia read fixed n_images or n_media columns. Thumbnail, Other and OtherString
	 * take the table and column names from the request. Any other option, or no option, yields
	 * null.
	 */
	private PMedia getMedia(Instance instance, HttpServletRequest request) throws PalioException {
		String option=ValidParameterReader.getParameter(request, "_Option");
		String ID=ValidParameterReader.getParameter(request, "_ID");
		PMedia pMedia=null;
		if ("Palio".equals(option)) {
			pMedia=instance.getMedia(Long.valueOf(ID));
		} else if (option != null) {
			// Without _Connector, the two Newser options fall back to the newser module's default
			// connector, while the other options pass null through.
			String connector=ValidParameterReader.getParameter(request, "_Connector");
			if (option.equals("NewserImage")) {
				pMedia=new PMedia(instance, connector!=null ? connector : ((Newser)instance.getModule("newser")).getDefaultConnector(), "n_images",
														"ID", "SOURCE", null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE",
														"CONTENT", Long.valueOf(ID));
			} else if (option.equals("NewserMedia")) {
				pMedia=new PMedia(instance, connector!=null ? connector : ((Newser)instance.getModule("newser")).getDefaultConnector(), "n_media",
						"ID", "SOURCE", null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE",
						"CONTENT", Long.valueOf(ID));
			} else if (option.equals("Thumbnail")) {
				// Thumbnail also passes width, height, quality and interpolation type, each parsed
				// from its parameter as a Long.
				pMedia=new PMedia(instance, connector,
											ValidParameterReader.getParameter(request, "_tableName"),
											ValidParameterReader.getParameter(request, "_colID"),
											ValidParameterReader.getParameter(request, "_colFileName"),
											ValidParameterReader.getParameter(request, "_colAsAttachment"),
											ValidParameterReader.getParameter(request, "_colMimeType"),
											ValidParameterReader.getParameter(request, "_colLastUpdated"),
											ValidParameterReader.getParameter(request, "_colSize"),
											ValidParameterReader.getParameter(request, "_colContent"),
											Long.valueOf(ID),
											Long.valueOf(ValidParameterReader.getParameter(request, "_width")),
											Long.valueOf(ValidParameterReader.getParameter(request, "_height")),
											Long.valueOf(ValidParameterReader.getParameter(request, "_quality")),
											Long.valueOf(ValidParameterReader.getParameter(request, "_interpolationType")));
			} else if (option.equals("Other")) {
				pMedia=new PMedia(instance, connector,
											ValidParameterReader.getParameter(request, "_tableName"),
											ValidParameterReader.getParameter(request, "_colID"),
											ValidParameterReader.getParameter(request, "_colFileName"),
											ValidParameterReader.getParameter(request, "_colAsAttachment"),
											ValidParameterReader.getParameter(request, "_colMimeType"),
											ValidParameterReader.getParameter(request, "_colLastUpdated"),
											ValidParameterReader.getParameter(request, "_colSize"),
											ValidParameterReader.getParameter(request, "_colContent"),
											Long.valueOf(ID));
			} else if (option.equals("OtherString")) {
				// OtherString passes the raw ID string on, where every other branch parses it as a
				// Long.
				pMedia=new PMedia(instance, connector,
											ValidParameterReader.getParameter(request, "_tableName"),
											ValidParameterReader.getParameter(request, "_colID"),
											ValidParameterReader.getParameter(request, "_colFileName"),
											ValidParameterReader.getParameter(request, "_colAsAttachment"),
											ValidParameterReader.getParameter(request, "_colMimeType"),
											ValidParameterReader.getParameter(request, "_colLastUpdated"),
											ValidParameterReader.getParameter(request, "_colSize"),
											ValidParameterReader.getParameter(request, "_colContent"),
											ID);
			}
		}
		// Verification covers the whole raw query string. It is skipped when no media was built or
		// when the media has its no-checksum flag set.
		if (pMedia!=null && !pMedia.getNoChecksum()) {
			Utils.HTTPverifyCheckSum(instance, request.getQueryString());
		}
		return pMedia;
	}

	@Override
	protected StaticResource getStaticResource(final HttpServletRequest request, final HttpServletResponse response) throws IOException{
		// The flag is reset on every request because a single servlet instance serves all
		// requests.
		this.serveNotFound = false;
		request.setCharacterEncoding(PalioConfig.getCharset());
		// PRZEKSZTALCENIE PARAMETROW
		String fileName=ValidParameterReader.getParameter(request, "_FileName");
		String asAttachmentParam=ValidParameterReader.getParameter(request, "_AsAttachment");
		String instanceName=ValidParameterReader.getParameter(request, "_Instance");
		// While serving, the worker thread is renamed with the instance and client address. It is
		// renamed back before each null return.
		Thread.currentThread().setName("evvoTix - "+instanceName+" - html.media - "+request.getRemoteAddr());
		try {
			Instance instance=PalioServer.getInstance(instanceName);
			if (run.instanceEnabled(instance, request)) {
				PMedia media = this.getMedia(instance, request);
				if (media == null) {
					run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
					Thread.currentThread().setName("Empty-html.media");
					return null;
				}
				// An explicit _FileName overrides the name stored with the media.
				if (fileName == null) fileName = media.getFileName();
				// Without a last-update time the current time is used, so such media always look
				// newly modified.
				final long lastModified = media.getLastUpdated() != null ? media.getLastUpdated().getTime() : System.currentTimeMillis();
				// An explicit _AsAttachment overrides the stored setting. Boolean.parseBoolean
				// treats anything other than "true", in any case, as false.
				final boolean asAttachment = asAttachmentParam == null ? media.asAttachment() : Boolean.parseBoolean(asAttachmentParam);
				// A stored size of 0 is replaced by the content length. For example, size 0 with
				// 2048 content bytes reports 2048.
				final long size = media.getSize()==0 ? media.getContent().length : media.getSize();
				return new StaticResource(
					fileName,
					media.getMimeType(),
					lastModified,
					size,
					new ByteArrayInputStream(media.getContent()),
					asAttachment
				);
			}
			// This is reached only when the instance is not enabled. The message carries the
			// instance name.
			run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance")+instanceName);
		} catch (PalioException ex){
			// The PalioException's message and code go into the error page.
			run.mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), null);
		}
		Thread.currentThread().setName("Empty-html.media");
		return null;
	}
}
