package com.obvelor.butunluk;

import android.util.Log;

/**
 * AlparButunluk - verilen nonce için bir <b>Play Integrity</b> jetonu ister
 * ve sonucu işlem anahtarıyla saklar (durum/veri/hata ile sorgulanır).
 * Ayrıca derleme numarasını ve yerel emülatör belirtilerini verir.
 * <p>
 * Bağımlılık: com.google.android.play:integrity.
 */
public final class AlparButunluk
{
    /**
     * Package-private, so classes in com.obvelor.butunluk can log under this same tag.
     */
    static final String ETIKET = "AlparButunluk";

    private static final AtomicIntegerHolder_PLACEHOLDER_GUARD s_dummy = null;
}
