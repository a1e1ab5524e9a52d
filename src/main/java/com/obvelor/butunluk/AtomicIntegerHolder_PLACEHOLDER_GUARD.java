package com.obvelor.butunluk;

/**
 * AlparButunluk.s_dummy alanının türü; hiçbir üyesi çağrılmaz.
 */
final class AtomicIntegerHolder_PLACEHOLDER_GUARD
{
}
