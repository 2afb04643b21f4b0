/*
 * Copies one of two groups of tables, chosen by the first argument ("code" or "news"), from a
 * source database to a destination over JDBC. main opens both connections and clears the chosen
 * group's destination tables in a fixed order. It then refills them from the source in a different
 * fixed order and commits, and afterwards calls SQLCopier.sequencer for most of the copied tables.
 * P_PRIVS is merged row by row instead of being cleared. Any exception in that work rolls the
 * destination back, and the finally block closes both statements and both connections.
 */
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Opcje:
 * 
 *  option jdbc_address_from user_from password_from jdbc_address_to user_to password_to
 *  
 *  	option - "code" or "news"
 *
 */
public final class evvoTixCopier {

	/**
	 * Prints the usage text and ends the JVM with status 0, so a short argument list exits as if
	 * it had succeeded.
	 */
	private static void printOptions() {
		
		System.out.println("\nUssage:\n"
				+"\nevvoTixCopier option jdbc_address_from user_from password_from jdbc_address_to user_to password_to"
				+"\n\n\toption - \"code\" or \"news\"");		
		System.exit(0);
	}

	/** A value as a quoted SQL string literal, or NULL for a null value. */
	private static String sqlText(Object value) {
		// Doubling each single quote keeps the value inside one SQL literal, so O'Neil becomes
		// 'O''Neil'.
		return value == null ? "null" : "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
    public static void main(String[] args) throws Exception {
    	
		// Because printOptions never returns, code past this point can index args[0] through
		// args[6] without running off the array.
		if (args.length < 7) printOptions();
		Set opts = new HashSet();
		// Arguments after the seventh are collected as flags; only -noMedia is ever tested, and
		// any other extra value is ignored.
		for (int i = 7; i < args.length; i++) opts.add(args[i]);

        System.out.println("evvoTixCopier v. 1.2." + "\nCopying option:" + args[0]);
   
        Connection fromConnection = SQLCopier.getSourceConnection(args[1], args[2], args[3]);
        Statement fromStatement = fromConnection.createStatement();
		Connection toConnection = SQLCopier.getDestinationConnection(args[4], args[5], args[6]);
		Statement toStatement = toConnection.createStatement();
		
		// If args[0] is neither "code" nor "news", neither branch runs, nothing is written, and
		// the connections are just closed.
		try {
		    if (args[0].equals("code")) {
				System.out.println("\nDeleting existing code from " + args[4]);
				System.out.println("\t P_PAGES_PRIVS: " + toStatement.executeUpdate("delete from p_pages_privs")+" rows");
				System.out.println("\t P_PAGES: " + toStatement.executeUpdate("delete from p_pages")+" rows");
				System.out.println("\t P_OBJECTS: " + toStatement.executeUpdate("delete from p_objects")+" rows");
				// With -noMedia, P_MEDIA is neither cleared nor copied nor re-sequenced, so the
				// destination keeps its own media rows.
				if (!opts.contains("-noMedia"))  System.out.println("\t P_MEDIA: " + toStatement.executeUpdate("delete from p_media")+" rows");
				System.out.println("\t P_MIME_TYPES: " + toStatement.executeUpdate("delete from p_mime_types")+" rows");
				System.out.println("\t P_TREE_TYPES: " + toStatement.executeUpdate("delete from p_tree_types")+" rows");
				
				System.out.println("\nSQLCopier.copying code from " + args[1] + " user: " + args[2] + " to " + args[4] + " user: " + args[5]);
				// P_PRIVS is not in the delete list above, so destination privileges are merged,
				// not replaced.
				Iterator srcIt = SQLCopier.read(fromStatement, "P_PRIVS", "select id, name, description from P_PRIVS order by id").iterator();
				Iterator dstIt = SQLCopier.read(toStatement, "destination P_PRIVS", "select id, name, description from P_PRIVS order by id").iterator();
				// Holds the current destination row of the merge, or null once the destination
				// list is used up (or was empty from the start).
				Object[] curDstObj = dstIt.hasNext() ? (Object[])dstIt.next() : null;
				System.out.print("\t Writing P_PRIVS: ");
				// both lists are ordered by id: insert privileges missing in the destination, update changed ones
				
				while (srcIt.hasNext()) {
					Object[] srcObj = (Object[])srcIt.next();
					// Once the destination rows are used up, every remaining source row is
					// inserted without comparison.
					if (curDstObj == null) {
						toStatement.executeUpdate((new StringBuffer(1024)).append("insert into P_PRIVS (id, name, description) values (")
								.append(srcObj[0]).append(", ").append(sqlText(srcObj[1])).append(", ")
								.append(sqlText(srcObj[2])).append(")").toString());
						System.out.print('.');						
					} else {
						// The casts require read to return the id column as Long; any other type
						// throws ClassCastException, which the outer catch turns into a rollback.
						int cmp = ((Long)srcObj[0]).compareTo((Long)curDstObj[0]);
						// Skips destination rows whose id is below the source id, which the code
						// leaves untouched rather than deleting. Example: source ids 1, 3, 5 and
						// destination ids 2, 3. Id 1 compares below 2 and is inserted. Id 3 skips
						// 2 and matches 3. Id 5 exhausts the destination and is inserted.
						while (cmp > 0) {
							curDstObj = dstIt.hasNext() ? (Object[])dstIt.next() : null;
							if (curDstObj == null) break;
							cmp = ((Long)srcObj[0]).compareTo((Long)curDstObj[0]);		
						}
						
						if (cmp < 0 || curDstObj == null) {
							//dodawanie
							toStatement.executeUpdate((new StringBuffer(1024)).append("insert into P_PRIVS (id, name, description) values (")
								.append(srcObj[0]).append(", ").append(sqlText(srcObj[1])).append(", ")
								.append(sqlText(srcObj[2])).append(")").toString());
							System.out.print('.');														
						} else if (cmp == 0) {
							// An update is issued only when the name differs (compared with
							// equals, so a null source name throws) or the descriptions differ.
							// For descriptions, a null on one side and text on the other counts as
							// a change, and two nulls count as equal.
							if (!srcObj[1].equals(curDstObj[1]) || ((srcObj[2] != null || curDstObj[2] != null ) && (srcObj[2] == null || !srcObj[2].equals(curDstObj[2])))) {
								System.err.print("\nnew: ");
								for (int i = 0; i < srcObj.length; i++) System.err.print(srcObj[i]+" ; ");
								System.err.print("\nold: ");
								for (int i = 0; i < srcObj.length; i++) System.err.print(curDstObj[i]+" ; ");
								System.err.println();
								
								toStatement.executeUpdate((new StringBuffer(1024)).append("update P_PRIVS set name=").append(sqlText(srcObj[1])).append(", description=").append(sqlText(srcObj[2])).append(" where id=").append(srcObj[0]).toString());
								System.out.print('.');														
							}								
						}						
					}
				}
				
				// The tree rows are passed through sortTree with the positions of ID (0) and
				// PARENT_ID (1) before being written.
				SQLCopier.write(toConnection, "P_TREE_TYPES",
				      "insert into P_TREE_TYPES (ID, PARENT_ID, CODE, NAME, DESCRIPTION) values (?, ?, ?, ?, ?)",
				      SQLCopier.sortTree(SQLCopier.read(fromStatement, "select ID, PARENT_ID, CODE, NAME, DESCRIPTION from P_TREE_TYPES"), 0, 1).iterator(), null, false);
		SQLCopier.copy(fromStatement, toConnection, "P_MIME_TYPES", "ID, NAME, VALUE", "?, ?, ?", null);
        // This switch, and the later ones, branch only on whether getDriverOutType returns 1. In
        // that case the CONTENT placeholder is EMPTY_BLOB(), the index array leaves out position
        // 8, and writeBlob then receives the rows copy returns, along with index 8.
        if (!opts.contains("-noMedia")) switch (SQLCopier.getDriverOutType()) {
		    case 1:
		    	SQLCopier.writeBlob(toStatement, "p_media", "content",
			    	SQLCopier.copy(fromStatement, toConnection, "P_MEDIA",
				    	"ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, CODE, FILE_NAME, CONTENT, DESCRIPTION",
				    	"?, ?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?", new int[] {0,1,2,3,4,5,6,7,9}).iterator(),
				   8);
		    	break;
		    default:
				SQLCopier.copy(fromStatement, toConnection, "P_MEDIA",
										"ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, CODE, NAME, FILE_NAME, CONTENT, DESCRIPTION",
										"?, ?, ?, ?, ?, ?, ?, ?, ?, ?", null);
        }
		
		// Same pattern for character data: TAG at position 7 is inserted as EMPTY_CLOB(), is
		// missing from the index array, and is filled afterwards by writeClob.
		switch (SQLCopier.getDriverOutType()) {
	        case 1:
	        	SQLCopier.writeClob(toStatement, "p_objects", "tag",
		    	   	SQLCopier.copy(fromStatement, toConnection, "P_OBJECTS",
		    	   	   "ID, P_TREE_TYPE_ID, COMPRESSION, CREATED, LAST_UPDATED, CODE, NAME, TAG, DESCRIPTION",
		    	   	   "?, ?, ?, ?, ?, ?, ?, EMPTY_CLOB(), ?", new int[] {0,1,2,3,4,5,6, 8}).iterator(),
		    	  7);
		        break;
		    default:
				SQLCopier.copy(fromStatement, toConnection, "P_OBJECTS",
		        			    	   "ID, P_TREE_TYPE_ID,COMPRESSION, CREATED, LAST_UPDATED, CODE, NAME, TAG, DESCRIPTION",
		        			    	   "?, ?, ?, ?, ?, ?, ?, ?, ?", null);
		}
		SQLCopier.copy(fromStatement, toConnection, "P_PAGES",
		        	   "ID, P_TREE_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, P_MIME_TYPE_ID, IS_PROTECTED, IS_NO_REFRESH, IS_BINARY, NO_CHECKSUM, CREATED,  LAST_UPDATED, CODE, NAME",
		        	   "?, ?, ? ,? ,? ,? ,? ,?, ?, ?, ?, ?, ?", null);
		SQLCopier.copy(fromStatement, toConnection, "P_PAGES_PRIVS", "P_PRIV_ID, P_PAGE_ID", "?, ?", null);
		// The whole code copy is committed at once, before any sequencer call runs.
		toConnection.commit();
		System.out.println("\nCommit.\n");
		// Each call pairs a table with a sequence name. No sequence is passed for P_PAGES_PRIVS.
		SQLCopier.sequencer(toConnection, toStatement, "P_PRIVS", "P_PRIVS_S");
		SQLCopier.sequencer(toConnection, toStatement, "P_MIME_TYPES", "P_MIME_TYPES_S");
		SQLCopier.sequencer(toConnection, toStatement, "P_TREE_TYPES", "P_TREE_TYPES_S");
		if (!opts.contains("-noMedia")) SQLCopier.sequencer(toConnection, toStatement, "P_MEDIA", "P_MEDIA_S");
		SQLCopier.sequencer(toConnection, toStatement, "P_OBJECTS", "P_OBJECTS_S");
		SQLCopier.sequencer(toConnection, toStatement, "P_PAGES", "P_PAGES_S");
    	
    } else if (args[0].equals("news")) {
			    	// The news group is cleared in its own fixed order, and no table is merged
			    	// here; every listed table is emptied.
			    	System.out.println("\nDeleting existing news from " + args[4] + " user: " + args[5]);
					System.out.println("\t N_NEWS_CATEGORIES: " + toStatement.executeUpdate("delete from n_news_categories")+" rows");
					System.out.println("\t N_NEWS_REGIONS: " + toStatement.executeUpdate("delete from n_news_regions")+" rows");
					System.out.println("\t N_CATEGORIES: " + toStatement.executeUpdate("delete from n_categories")+" rows");
		    		System.out.println("\t N_REGIONS: " + toStatement.executeUpdate("delete from n_regions")+" rows");
			    	System.out.println("\t N_NEWS_IMAGES: " + toStatement.executeUpdate("delete from n_news_images")+" rows");
			    	System.out.println("\t N_NEWS_MEDIA: " + toStatement.executeUpdate("delete from n_news_media")+" rows");
		   	    	System.out.println("\t N_NEWS: " + toStatement.executeUpdate("delete from n_news")+" rows");			
		    	    System.out.println("\t N_MATTERS: " + toStatement.executeUpdate("delete from n_matters")+" rows");
	    	    	System.out.println("\t N_USERS_SECTIONS: " + toStatement.executeUpdate("delete from n_users_sections")+" rows");
	    	    	System.out.println("\t N_IMAGE_GROUPS_PRIVS: " + toStatement.executeUpdate("delete from n_image_groups_privs")+" rows");
		    	    System.out.println("\t N_SECTIONS: " + toStatement.executeUpdate("delete from n_sections")+" rows");
			    	System.out.println("\t N_IMAGES: " + toStatement.executeUpdate("delete from n_images")+" rows");
					System.out.println("\t N_IMAGE_GROUPS: " + toStatement.executeUpdate("delete from n_image_groups")+" rows");
		    	    System.out.println("\t N_MEDIA: " + toStatement.executeUpdate("delete from n_media")+" rows");
				    System.out.println("\t N_MEDIA_TYPES: " + toStatement.executeUpdate("delete from n_media_types")+" rows");		
				
				System.out.println("\nSQLCopier.copying news from " + args[1] + " user: " + args[2] + " to " + args[4] + " user: " + args[5]);	
				SQLCopier.copy(fromStatement, toConnection, "N_CATEGORIES", 
						"ID, NAME",
						"?, ?", null);
				SQLCopier.copy(fromStatement, toConnection, "N_REGIONS", 
						"ID, NAME, SHORTCUT",
						"?, ?, ?", null);
				SQLCopier.copy(fromStatement, toConnection, "N_MATTERS", 
						"ID, NAME",
						"?, ?", null);
				SQLCopier.copy(fromStatement, toConnection, "N_SECTIONS", 
						"ID, NAME, DESCRIPTION",
						"?, ?, ?", null);
				// The order by puts rows with a null parent first, since nvl replaces a null with
				// -9999999, and then sorts by id. sortTree is again given the id (0) and parent
				// (1) positions.
				SQLCopier.write(toConnection, "N_IMAGE_GROUPS",
						   "insert into N_IMAGE_GROUPS (id, parent, name) values(?, ?, ?)",
						   SQLCopier.sortTree(SQLCopier.read(fromStatement, "N_IMAGE_GROUPS",
								   "select id, parent, name from N_IMAGE_GROUPS order by nvl(parent, -9999999), id"), 0, 1).iterator(), null, false);
			    SQLCopier.copy(fromStatement, toConnection, "N_IMAGE_GROUPS_PRIVS", "SECTION_ID, IMAGE_GROUP_ID, PRIVS", "?, ?, ?", null);
			    switch (SQLCopier.getDriverOutType()) {
				    case 1:
						// USER_ID is the literal 1 in the values list, so position 1 is absent
						// from the index array. CONTENT at position 11 starts as EMPTY_BLOB() and
						// is written afterwards.
						SQLCopier.writeBlob(toStatement, "n_images", "content",
					        SQLCopier.copy(fromStatement, toConnection, "N_IMAGES", 
						    	"ID, USER_ID, GROUP_ID, STATUS, WIDTH, HEIGHT, NAME, SOURCE, LAST_UPDATED, DOC_SIZE, MIME_TYPE, CONTENT",
						        "?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB()", new int[] {0, 2, 3, 4, 5, 6, 7, 8, 9, 10}).iterator(),
				          11);        	
					    	break;
					    default:
					    	// Here the index array still leaves out position 1, because USER_ID is
					    	// fixed to 1, but it keeps CONTENT at position 11.
					    	SQLCopier.copy(fromStatement, toConnection, "N_IMAGES",
					    		"ID, USER_ID, GROUP_ID, STATUS, WIDTH, HEIGHT, NAME, SOURCE, LAST_UPDATED, DOC_SIZE, MIME_TYPE, CONTENT",
					    		"?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?", new int[] {0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
			    }
			   	SQLCopier.copy(fromStatement, toConnection, "N_MEDIA_TYPES", 
			        	"ID, NAME, DESCRIPTION",
				        "?, ?, ?", null);
			    switch (SQLCopier.getDriverOutType()) {
				    case 1:
				   	   	// USER_ID is again fixed to 1, and CONTENT at position 10 is filled after
				   	   	// the insert.
				   	   	SQLCopier.writeBlob(toStatement, "n_media", "content",
				   	   		SQLCopier.copy(fromStatement, toConnection, "N_MEDIA", 
				   	   		    "ID, USER_ID, TYPE_ID, GROUP_ID, STATUS, NAME, SOURCE, LAST_UPDATED, DOC_SIZE, MIME_TYPE, CONTENT",
				   			    "?, 1, ?, ?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB()", new int[] {0,2,3,4,5,6,7,8,9}).iterator(),
				   			  10);        	
				   		break;
				    default:
				   	   	SQLCopier.copy(fromStatement, toConnection, "N_MEDIA",
				   	   	    "ID, USER_ID, TYPE_ID, GROUP_ID, STATUS, NAME, SOURCE, LAST_UPDATED, DOC_SIZE, MIME_TYPE, CONTENT",
				   		    "?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?", new int[] {0,2,3,4,5,6,7,8,9,10});
			    }
			    
			    switch (SQLCopier.getDriverOutType()) {
			    	case 1:
					    	// The returned list is iterated twice, once per CLOB column. Positions
					    	// 14 (CONTENT) and 16 (CONTENT_HTML) are inserted as EMPTY_CLOB() and
					    	// then filled by two separate writeClob passes.
					    	LinkedList newsList = 
					    		SQLCopier.copy(fromStatement, toConnection, "N_NEWS",
						    	    "ID, PARENT_ID, STATUS, ICON_ID, USER_ID, MATTER_ID, SECTION_ID, CRE_DATE, PUB_DATE, EXPIRE_DATE, TITLE, TITLE_WAP, UPTITLE, LEAD, CONTENT, CONTENT_WAP, CONTENT_HTML, CONTENT_WML",
						    	    "?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, EMPTY_CLOB(), ?, EMPTY_CLOB(), ?",
						    	    new int[] {0, 1, 2, 3, /*4-zlikwidowany,*/ 5, 6, 7, 8, 9, 10, 11, 12, 13, /*14-puste*/ 15, /*16-puste*/ 17});
					    	SQLCopier.writeClob(toStatement, "n_news", "content", newsList.iterator(), 14);
					    	SQLCopier.writeClob(toStatement, "n_news", "content_html", newsList.iterator(), 16);
					    	break;
			    	default:
					    	// The non-1 path binds both CLOB columns directly and drops only
					    	// position 4, since USER_ID is fixed to 1.
					    	SQLCopier.copy(fromStatement, toConnection, "N_NEWS",
						    	"ID, PARENT_ID, STATUS, ICON_ID, USER_ID, MATTER_ID, SECTION_ID, CRE_DATE, PUB_DATE, EXPIRE_DATE, TITLE, TITLE_WAP, UPTITLE, LEAD, CONTENT, CONTENT_WAP, CONTENT_HTML, CONTENT_WML",
						    	"?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?",
						    	new int[] {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
			    }
				    	
				
			    // An SQLException from any of these link-table copies is only printed. The
			    // remaining copies in this block are skipped, but execution still reaches the
			    // commit below, so the news rows and whatever link rows were already written are
			    // committed.
			    try {
					SQLCopier.copy(fromStatement, toConnection, "N_NEWS_CATEGORIES", "NEWS_ID, CATEGORY_ID, STATUS", "?, ?, ?", null);
					SQLCopier.copy(fromStatement, toConnection, "N_NEWS_REGIONS", "NEWS_ID, REGION_ID, STATUS", "?, ?, ?", null);
					SQLCopier.copy(fromStatement, toConnection, "N_NEWS_IMAGES", "NEWS_ID, IMAGE_ID, Status, Order_number, Description", "?, ?, ?, ?, ?", null);
					SQLCopier.copy(fromStatement, toConnection, "N_NEWS_MEDIA", "NEWS_ID, MEDIA_ID, Status, Order_number, Description", "?, ?, ?, ?, ?", null);
			    } catch(SQLException e) {
			    	System.out.println("Error: " + e.toString());
			    }
			    toConnection.commit();
		    	System.out.println("\nCommit.\n");
		    	SQLCopier.sequencer(toConnection, toStatement, "N_CATEGORIES", "N_CAT_S");
			SQLCopier.sequencer(toConnection, toStatement, "N_REGIONS", "N_REG_S");
			SQLCopier.sequencer(toConnection, toStatement, "N_MATTERS", "N_MAT_S");
			SQLCopier.sequencer(toConnection, toStatement, "N_SECTIONS", "N_SEC_S");
			SQLCopier.sequencer(toConnection, toStatement, "N_IMAGE_GROUPS", "N_IG_S");
			SQLCopier.sequencer(toConnection, toStatement, "N_IMAGES", "N_IMA_S");
			SQLCopier.sequencer(toConnection, toStatement, "N_NEWS", "N_NEW_S");			
		 }
		
		} catch (Exception ex) {
			try {
				toConnection.rollback();
				System.out.println("\nRollback.\n");
			} catch (SQLException se) {
			}
			ex.printStackTrace();
		} finally {
			// Each close sits in its own try, so a failure closing one resource does not stop the
			// others from being closed.
			try {
				toStatement.close();
			} catch (SQLException se) {
			}
			try {
				toConnection.close();
			} catch (SQLException se) {
			}
			try {
				fromStatement.close();
			} catch (SQLException se) {
			}
			try {
				fromConnection.close();
			} catch (SQLException se) {
			}
			System.out.println();
		}
    }
    
    
}
