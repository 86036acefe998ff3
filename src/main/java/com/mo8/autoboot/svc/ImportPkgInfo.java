/*
 * Loads a CSV table of package descriptions into the PkgInfo table, keyed by package name. Column
 * positions come from the header line by name, so order is free and absent columns leave fields
 * unset. Each data row is parsed into a PkgInfo, including the numeric suggestUninstall,
 * suggestDisableAutoBoot and serverId fields. The row then updates the stored entry with the same
 * pkgName or is inserted as new. Unlike the core app import, no row here deletes anything.
 */
package com.mo8.autoboot.svc;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.utils.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportPkgInfo implements ImportData {

	@Override
	public void import2db(Context context, BufferedReader br)
			throws IOException, DbException, CSVParseException {
		DbUtils du = DbHelper.getDbUtils(context);
		CSVParser parser = new CSVParser();
		// first line holds the column names
		String str = br.readLine();
		// A name missing from the header gives index -1, which every per-row check below treats as
		// absent.
		List<String> colName = parser.parse(str);
		int labelIndex = colName.indexOf("label");
		int pkgNameIndex = colName.indexOf("pkgName");
		int descriptionIndex = colName.indexOf("description");
		int disableDecriptionIndex = colName.indexOf("disableDescription");
		int deleteDescriptionIndex = colName.indexOf("deleteDescription");
		int suggestUninstallIndex = colName.indexOf("suggestUninstall");
		int suggestDisableAutoBootIndex = colName
				.indexOf("suggestDisableAutoBoot");
		int serverIdIndex = colName.indexOf("serverId");

		while ((str = br.readLine()) != null) {
			List<String> columns = parser.parse(str);
			int colLen = columns.size();
			PkgInfo pkgInfo = new PkgInfo();
			// The upper bound skips fields past the end of a short row, for example index 6 in a
			// 4-field row.
			if (labelIndex >= 0 && labelIndex < colLen) {
				pkgInfo.setLabel(columns.get(labelIndex));
			}
			if (pkgNameIndex >= 0 && pkgNameIndex < colLen) {
				pkgInfo.setPkgName(columns.get(pkgNameIndex));
			}
			if (descriptionIndex >= 0 && descriptionIndex < colLen) {
				pkgInfo.setDescription(columns.get(descriptionIndex));
			}
			if (disableDecriptionIndex >= 0 && disableDecriptionIndex < colLen) {
				pkgInfo.setDisableDescription(columns
						.get(disableDecriptionIndex));
			}
			if (deleteDescriptionIndex >= 0 && deleteDescriptionIndex < colLen) {
				pkgInfo.setDeleteDescription(columns
						.get(deleteDescriptionIndex));
			}
			if (suggestUninstallIndex >= 0 && suggestUninstallIndex < colLen) {
				// A value that is not an integer, such as "yes" or an empty field, is ignored and
				// leaves the field at its default.
				try {
					pkgInfo.setSuggestUninstall(Integer.valueOf(columns
							.get(suggestUninstallIndex)));
				} catch (Throwable e) {
				}
			}

			if (suggestDisableAutoBootIndex >= 0
					&& suggestDisableAutoBootIndex < colLen) {
				try {
					pkgInfo.setSuggestDisableAutoBoot(Integer.valueOf(columns
							.get(suggestDisableAutoBootIndex)));
				} catch (Throwable e) {
				}
			}

			if (serverIdIndex >= 0 && serverIdIndex < colLen) {
				try {
					pkgInfo.setServerId(Integer.valueOf(columns
							.get(serverIdIndex)));
				} catch (Throwable e) {
				}
			}

			// update the existing row or insert a new one
			PkgInfo existing = du.findFirst(Selector.from(PkgInfo.class).where(
					"pkgName", "=", pkgInfo.getPkgName()));
			// The match is on pkgName alone, so two CSV rows with the same package both land on
			// one stored row, the later values winning.
			if (existing != null) {
				// Reusing the stored id makes update rewrite that row's listed columns only,
				// keeping its pkgName and anything not listed.
				pkgInfo.setId(existing.getId());
				du.update(pkgInfo, "label", "description",
						"disableDescription", "deleteDescription",
						"suggestUninstall", "suggestDisableAutoBoot",
						"serverId");
			} else {
				// Inserted with whatever fields this row supplied; unset ones keep the entity's
				// defaults.
				du.save(pkgInfo);
			}
		}
	}
}
