/*
 * Tests html.media, which streams files stored in the database. It covers the built-in media table
 * (_Option=Palio) and any table whose columns are named in the query (_Option=Other or Thumbnail).
 * The setup inserts one p_media row and a t_files table. Requests to the foreign table must carry
 * a checksum for instance t and name real SQL columns. The third argument of get is a change time
 * the client already knows; the tests compare it with the row's last_updated.
 */
package html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.PalioServer;
import palio.ServerTestSupport;
import palio.Utils;

/**
 * html.media serving files kept in the database.
 */
public class MediaServletTest extends ServerTestSupport {

	/**
	 * Stored as the media row's last_updated; the not-modified test sends it back as the client's
	 * known time.
	 */
	private static final long CHANGED = 1500000000000L;
	/**
	 * Maps each role html.media reads to a t_files column. It ends at _colContent= so each test
	 * can append the content column, either body or a text that is not a column name.
	 */
	private static final String OTHER = "_Instance=t&_Option=Other&_tableName=t_files&_colID=fid&_colFileName=fname"
			+ "&_colAsAttachment=att&_colMimeType=mime&_colLastUpdated=changed&_colSize=len&_colContent=";

	@BeforeClass
	public static void media() throws Exception {
		sql("insert into p_media (id, p_mime_type_id, last_updated, name, file_name, content) values (1, 2, ?, 'Hello', 'hello.txt', ?)",
				new Timestamp(CHANGED), "hello".getBytes("UTF-8"));
		sql("create table t_files (fid number(19), fname varchar2(255), att char(1), mime varchar2(255), changed date, len number(19), body blob)");
		// The changed and len columns are left null; the row is still expected to be served whole.
		sql("insert into t_files values (7, 'a.csv', 'Y', 'text/csv', null, null, ?)", "a;b".getBytes("UTF-8"));
	}

	private static String signed(String query) {
		// Appends the checksum that instance t computes for exactly this query text. Any later
		// edit to the text, even to _ID, makes the request fail.
		return Utils.addCheckSum(PalioServer.getInstance("t"), query);
	}

	@Test
	public void palioMediaIsServedWithItsMimeTypeAndContent() throws Exception {
		assertEquals("hello", get("html.media", "_Instance=t&_Option=Palio&_ID=1", 0));
		assertEquals(200, status);
		assertTrue(contentType, contentType.startsWith("text/plain"));
	}

	@Test
	public void unchangedMediaAnswersNotModified() throws Exception {
		get("html.media", "_Instance=t&_Option=Palio&_ID=1", CHANGED);
		assertEquals(304, status);
		// A known time one hour older than last_updated counts as stale, so the body is sent
		// again.
		assertEquals("hello", get("html.media", "_Instance=t&_Option=Palio&_ID=1", CHANGED - 3600000));
	}

	@Test
	public void unknownInstanceIsNotFound() throws Exception {
		get("html.media", "_Instance=nope&_Option=Palio&_ID=1", 0);
		assertEquals(404, status);
	}

	@Test
	public void missingMediaIsAnError() throws Exception {
		String out = get("html.media", "_Instance=t&_Option=Palio&_ID=99", 0);
		assertTrue(out, status >= 400 && out.contains("No such resource"));
	}

	@Test
	public void otherTableIsReadThroughItsColumns() throws Exception {
		assertEquals("a;b", get("html.media", signed(OTHER + "body&_ID=7"), 0));
		assertEquals(200, status);
		assertTrue(contentType, contentType.startsWith("text/csv"));
	}

	@Test
	public void otherTableNeedsValidChecksum() throws Exception {
		String out = get("html.media", OTHER + "body&_ID=7", 0);
		assertTrue(out, status >= 400 && out.contains("Wrong or missing checksum"));
		// The query is signed for _ID=7 and then changed to _ID=8, so the checksum no longer
		// matches.
		out = get("html.media", signed(OTHER + "body&_ID=7").replace("_ID=7", "_ID=8"), 0);
		assertTrue(out, status >= 400 && out.contains("Wrong or missing checksum"));
	}

	@Test
	public void columnThatIsNoSqlNameIsRefused() throws Exception {
		// The query is signed, so it gets past the checksum; the column name itself must then be
		// refused.
		String out = get("html.media", signed(OTHER + "body%20from%20p_users--&_ID=7"), 0);
		assertTrue(out, status >= 400 && out.contains("Not an SQL name"));
	}

	@Test
	public void thumbnailIsScaledJpeg() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// A 40x20 PNG with only id, name, mime type and body set. The Thumbnail option must answer
		// it as JPEG.
		sql("insert into t_files (fid, fname, mime, body) values (8, 'i.png', 'image/png', ?)", png.toByteArray());
		get("html.media", signed(OTHER.replace("Other", "Thumbnail") + "body&_ID=8&_width=10&_height=10&_quality=80&_interpolationType=2"), 0);
		assertEquals(200, status);
		assertEquals("image/jpeg", contentType);
	}
}
