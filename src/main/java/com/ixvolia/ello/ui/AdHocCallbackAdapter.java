/*
 * Forwards each AdHocCallback result unchanged to the owning AdHocMessageFragment's handleResult:
 * two strings and an int, in the same order.
 */
package com.ixvolia.ello.ui;

final class AdHocCallbackAdapter implements
        com.ixvolia.ello.ui.AdHocMessageFragment.AdHocCallback
{

    final AdHocMessageFragment fragment;

    AdHocCallbackAdapter(AdHocMessageFragment adhocmessagefragment)
    {
        fragment = adhocmessagefragment;
    }

    @Override
    public final void onResult(String s, String s1, int i)
    {
        fragment.handleResult(s, s1, i);
    }
}
