/*
 * Checks the support summary text and the sharing of a support file. durum() is matched by prefix
 * and substring, first during a run and then after it ends. oncekiCikis() formats the latest
 * process exit record. dosyaPaylas() is checked for its three results, and the shared URI is read
 * back through the content provider to compare the bytes.
 */
package com.obvelor.arkaplan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager;

/** The support summary and the shared support file */
public class DestekTest extends OyunTesti
{
	@Test
	public void durumGorevHizmetKilitVeGorunumuYazar()
	{
		// A 3-minute run with the game in the background shows state 1, 3 minutes left, the
		// service in the foreground and the wake lock held, since the lock is taken only while the
		// game is not visible.
		baslat(3 * 60000L);
		kOyun.pause().stop();
		String strDurum = AlparArkaPlan.durum();
		assertTrue(strDurum, strDurum.startsWith("gorev 1 kalan 3 dk, son tik 0 sn once, oyunda evet, hizmet on planda, kilit var"));
		assertTrue(strDurum, strDurum.contains(", bildirim gorunumu ozel, pil optimizasyonu ACIK"));

		// After a system stop, the summary starts with state 4, the service shows as stopped and
		// the lock is gone.
		AlparArkaPlan.gorevBitir(AlparArkaPlan.GOREV_SISTEM);
		strDurum = AlparArkaPlan.durum();
		assertTrue(strDurum, strDurum.startsWith("gorev 4 (oyun (C#)), oyunda evet, hizmet durdu, kilit yok"));
	}

	@Test
	public void oncekiCikisSonKaydiVerir()
	{
		// With no exit records, the text is empty.
		assertEquals("", AlparArkaPlan.oncekiCikis());
		ActivityManager kIs = (ActivityManager) kOyun.get().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(kIs).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
			.setProcessName("com.obvelor.arkaplan").setReason(ApplicationExitInfo.REASON_USER_REQUESTED)
			.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
			.setTimestamp(System.currentTimeMillis() - 5000L).build());
		// The record is formatted as the reason code, its name and a note, then the importance,
		// then its age in seconds: a timestamp 5000 ms old shows as 5 sn.
		assertEquals("sebep 10 USER_REQUESTED (kullanici durdurdu), onem 400, 5 sn once", AlparArkaPlan.oncekiCikis());
		// A reason code with no known name falls back to R followed by the number.
		assertEquals("R17", AlparArkaPlan.cikisAdi(17));
	}

	/**
	 * The file is written to the files directory, while the provider serves from the cache
	 * directory. Reading the same bytes back through the URI therefore shows that sharing placed
	 * the file there under the same name.
	 */
	private File destekDosyasi() throws Exception
	{
		File kDosya = new File(kOyun.get().getFilesDir(), "destek.txt");
		FileOutputStream kCikti = new FileOutputStream(kDosya);
		kCikti.write("destek satiri".getBytes(StandardCharsets.UTF_8));
		kCikti.close();
		return kDosya;
	}

	@Test
	public void dosyaWhatsAppaVerilirAliciSaglayicidanOkur() throws Exception
	{
		// Result 1 means the WhatsApp package took the intent. The given number goes in the jid
		// extra with the s.whatsapp.net suffix.
		assertEquals(1, AlparArkaPlan.dosyaPaylas(kOyun.get(), destekDosyasi().getPath(), "Merhaba", "905551112233"));
		Intent kNiyet = acilan();
		assertEquals("com.whatsapp", kNiyet.getPackage());
		assertEquals("Merhaba", kNiyet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("905551112233@s.whatsapp.net", kNiyet.getStringExtra("jid"));

		Uri kUri = kNiyet.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
		assertEquals("content://com.obvelor.arkaplan.alpardestek/destek.txt", kUri.toString());
		// Opening the URI goes through AlparDestekSaglayici, so its content must match what was
		// written.
		try (InputStream kGirdi = kOyun.get().getContentResolver().openInputStream(kUri))
		{
			assertArrayEquals("destek satiri".getBytes(StandardCharsets.UTF_8), kGirdi.readAllBytes());
		}
	}

	@Test
	public void whatsAppYoksaPaylasPenceresiDosyaYoksa0() throws Exception
	{
		// Only the chooser can be opened
		yalniz(new Intent(Intent.ACTION_CHOOSER));

		// With the WhatsApp intent unable to resolve, result 2 means the share chooser opened,
		// wrapping an inner intent with the same stream URI.
		assertEquals(2, AlparArkaPlan.dosyaPaylas(kOyun.get(), destekDosyasi().getPath(), null, null));
		Intent kSecici = acilan();
		assertEquals(Intent.ACTION_CHOOSER, kSecici.getAction());
		Intent kIc = kSecici.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("content://com.obvelor.arkaplan.alpardestek/destek.txt",
			kIc.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());

		// A path with no file behind it returns 0, and nothing is shared.
		assertEquals(0, AlparArkaPlan.dosyaPaylas(kOyun.get(), "/yok/destek.txt", null, null));
	}
}
