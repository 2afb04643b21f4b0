package palio.pelements;

import java.util.Date;
import java.util.regex.Pattern;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.Util;

/**
 * A file kept in a database row: the instance's own media (p_media) or a row of any table whose
 * columns the caller names. Only the instance's own media open without a checksum: the other
 * forms read whatever table and columns their request names.
 */
public class PMedia {

	/** A column name, or a table name with an optional schema. */
	private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*");
	private static final Pattern TABLE = Pattern.compile("([A-Za-z_][A-Za-z0-9_$#]*\\.)?[A-Za-z_][A-Za-z0-9_$#]*");

	private final String fileName;
	private final boolean asAttachment;
	private final String mimeType;
	private final Date lastUpdated;
	private final long size;
	private final byte[] content;
	private final boolean noChecksum;

	private PMedia(Object[] row, boolean noChecksum) throws PalioException {
		if (row == null) {
			throw new PalioException(Messages.getLabel("Error.NoResource"));
		}
		this.fileName = (String) row[0];
		this.asAttachment = row[1] != null && row[1].toString().trim().matches("(?i)Y|T|1|true");
		this.mimeType = (String) row[2];
		this.lastUpdated = (Date) row[3];
		this.size = row[4] != null ? (Long) row[4] : 0;
		this.content = row[5] != null ? (byte[]) row[5] : new byte[0];
		this.noChecksum = noChecksum;
	}

	/**
	 * The instance's media of that id (p_media), opened without checksum.
	 *
	 * @throws PalioException when there is none
	 */
	public static PMedia load(Instance instance, Long id) throws PalioException {
		return new PMedia(instance.getPalioConnector().readLine(
				"select nvl(m.file_name, m.name), null, t.value, m.last_updated, m.doc_size, m.content"
				+ " from p_media m left join p_mime_types t on t.id = m.p_mime_type_id where m.id = ?",
				new Object[] {id}, new Object[] {"String", null, "String", "Date", "Long", null}), true);
	}

	/**
	 * The row of that id in the table, read through the named connector (null: the data connector);
	 * the columns of the file name, attachment flag ('Y', 'T', '1' or true), mime type,
	 * modification time and size may be null.
	 *
	 * @throws PalioException for an unknown connector, a name that is no SQL name, no such row
	 */
	public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colAsAttachment,
			String colMimeType, String colLastUpdated, String colSize, String colContent, Long id) throws PalioException {
		this(read(instance, connector, tableName, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize, colContent, id), false);
	}

	/** The row whose id column holds that text. */
	public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colAsAttachment,
			String colMimeType, String colLastUpdated, String colSize, String colContent, String id) throws PalioException {
		this(read(instance, connector, tableName, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize, colContent, id), false);
	}

	/**
	 * The row's image scaled to fit width x height, as JPEG of the quality (0-100); interpolation
	 * type 1 bilinear, 2 bicubic, else nearest neighbour.
	 */
	public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colAsAttachment,
			String colMimeType, String colLastUpdated, String colSize, String colContent, Long id,
			Long width, Long height, Long quality, Long interpolationType) throws PalioException {
		this(thumbnail(read(instance, connector, tableName, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize,
				colContent, id), width, height, quality, interpolationType), false);
	}

	private static Object[] thumbnail(Object[] row, Long width, Long height, Long quality, Long interpolationType) throws PalioException {
		if (row != null) {
			row[5] = Util.createThumbnail((byte[]) row[5], width, height, quality, interpolationType);
			row[4] = (long) ((byte[]) row[5]).length;
			row[2] = "image/jpeg";
		}
		return row;
	}

	private static Object[] read(Instance instance, String connector, String tableName, String colID, String colFileName,
			String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent, Object id)
			throws PalioException {
		SQLConnectable db = connector != null ? (SQLConnectable) instance.getConnector(connector) : instance.getDataConnector();
		if (db == null) {
			throw new PalioException("No connector " + connector);
		}
		StringBuilder sql = new StringBuilder("select ");
		for (String column : new String[] {colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize}) {
			sql.append(column != null ? name(column, COLUMN) : "null").append(", ");
		}
		sql.append(name(colContent, COLUMN)).append(" from ").append(name(tableName, TABLE)).append(" where ").append(name(colID, COLUMN)).append(" = ?");
		return db.readLine(sql.toString(), new Object[] {id}, new Object[] {"String", null, "String", "Date", "Long", null});
	}

	private static String name(String name, Pattern pattern) throws PalioException {
		if (name == null || !pattern.matcher(name).matches()) {
			throw new PalioException("Not an SQL name: " + name);
		}
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean asAttachment() {
		return asAttachment;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	/** The size the row gives (0 when it gives none). */
	public long getSize() {
		return size;
	}

	public byte[] getContent() {
		return content;
	}

	/** True for the instance's own media only. */
	public boolean getNoChecksum() {
		return noChecksum;
	}
}
