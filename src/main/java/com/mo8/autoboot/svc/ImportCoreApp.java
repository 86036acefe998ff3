/*
 * Loads a CSV table of core apps into the CoreApp table, keyed by package name. The header line
 * gives each column's position by name, so columns may come in any order and unknown ones are
 * ignored. Each data row builds a CoreApp. A row matching an existing pkgName updates it, or
 * deletes it when the row's enabled column is "0". A row with no match is saved only if enabled.
 */
package com.mo8.autoboot.svc;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.autoboot.entities.CoreApp;
import com.mo8.autoboot.utils.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportCoreApp implements ImportData {

	@Override
	public void import2db(Context context, BufferedReader br)
			throws IOException, DbException, CSVParseException {
		DbUtils du = DbHelper.getDbUtils(context);
		CSVParser parser = new CSVParser();
		// first line holds the column names
		String str = br.readLine();
		// indexOf yields -1 for a column the header lacks, and the per-row checks then leave that
		// field unset.
		List<String> colName = parser.parse(str);
		int labelIndex = colName.indexOf("label");
		int pkgNameIndex = colName.indexOf("pkgName");
		int descriptionIndex = colName.indexOf("description");
		int disableDecriptionIndex = colName.indexOf("disableDescription");
		int deleteDescriptionIndex = colName.indexOf("deleteDescription");
		int serverIdIndex = colName.indexOf("serverId");
		int enabledIndex = colName.indexOf("enabled");

		while ((str = br.readLine()) != null) {
			List<String> columns = parser.parse(str);
			int colLen = columns.size();
			CoreApp coreApp = new CoreApp();
			// Also guards short rows: with label at index 5 and a row of only 3 fields, the label
			// stays unset.
			if (labelIndex >= 0 && labelIndex < colLen) {
				coreApp.setLabel(columns.get(labelIndex));
			}
			if (pkgNameIndex >= 0 && pkgNameIndex < colLen) {
				coreApp.setPkgName(columns.get(pkgNameIndex));
			}
			if (descriptionIndex >= 0 && descriptionIndex < colLen) {
				coreApp.setDescription(columns.get(descriptionIndex));
			}
			if (disableDecriptionIndex >= 0 && disableDecriptionIndex < colLen) {
				coreApp.setDisableDescription(columns
						.get(disableDecriptionIndex));
			}
			if (deleteDescriptionIndex >= 0 && deleteDescriptionIndex < colLen) {
				coreApp.setDeleteDescription(columns
						.get(deleteDescriptionIndex));
			}
			if (serverIdIndex >= 0 && serverIdIndex < colLen) {
				// A non-numeric serverId leaves the field unset instead of aborting the rest of
				// the file.
				try {
					coreApp.setServerId(Integer.valueOf(columns
							.get(serverIdIndex)));
				} catch (Throwable e) {
				}
			}
			// Only the exact text "0" disables a row, so a missing column, "1" or "false" all keep
			// it enabled.
			boolean enabled = true;
			if (enabledIndex >= 0 && enabledIndex < colLen) {
				if ("0".equals(columns.get(enabledIndex))) {
					enabled = false;
				}
			}

			// update existing rows, delete disabled ones, insert new enabled ones
			CoreApp existing = du.findFirst(Selector.from(CoreApp.class).where(
					"pkgName", "=", coreApp.getPkgName()));
			if (existing != null) {
				if (enabled) {
					// Copying the id makes update target the existing row, and only the listed
					// columns are written, so pkgName is left as stored.
					coreApp.setId(existing.getId());
					du.update(coreApp, "label", "description",
							"disableDescription", "deleteDescription",
							"serverId");
				} else {
					du.delete(existing);
				}
			} else if (enabled) {
				// A disabled row with no existing match is dropped.
				du.save(coreApp);
			}
		}

	}

}
