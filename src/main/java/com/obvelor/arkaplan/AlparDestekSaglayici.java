/*
 * Serves support files to other apps through a content URI. openFile resolves the URI's last path
 * segment to a file of that name in the app's cache directory and opens it read-only. getType
 * reports every URI as plain text, and query, insert, delete and update do nothing, returning null
 * or zero.
 */
package com.obvelor.arkaplan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Destek dosyası sağlayıcısı (dosyaPaylas): content://paket.alpardestek/ad
 * adresi önbellek dizinindeki "ad" dosyasını salt okunur verir.
 */
public final class AlparDestekSaglayici extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri kUri, String strKip) throws FileNotFoundException
	{
		// Only the last path segment is used, so a URI with extra leading segments opens the same
		// cache file. A missing file makes ParcelFileDescriptor.open throw FileNotFoundException.
		File kDosya = new File(getContext().getCacheDir(), kUri.getLastPathSegment());
		return ParcelFileDescriptor.open(kDosya, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** dosyaPaylas destek dosyasını düz metin olarak paylaşır */
	@Override
	public String getType(Uri kUri)
	{
		return "text/plain";
	}

	@Override
	public Cursor query(Uri kUri, String[] asSutunlar, String strSecim, String[] asSecimDegerleri, String strSira)
	{
		return null;
	}

	@Override
	public Uri insert(Uri kUri, ContentValues kDegerler)
	{
		return null;
	}

	@Override
	public int delete(Uri kUri, String strSecim, String[] asSecimDegerleri)
	{
		return 0;
	}

	@Override
	public int update(Uri kUri, ContentValues kDegerler, String strSecim, String[] asSecimDegerleri)
	{
		return 0;
	}
}
