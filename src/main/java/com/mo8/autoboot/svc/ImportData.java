/*
 * Contract for turning one CSV table read from br into database rows; DataSyncSvc picks an
 * implementation by zip entry name.
 */
package com.mo8.autoboot.svc;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.utils.CSVParseException;

import java.io.BufferedReader;
import java.io.IOException;

public interface ImportData {
	void import2db(Context context, BufferedReader br) throws IOException,
			DbException, CSVParseException;
}
