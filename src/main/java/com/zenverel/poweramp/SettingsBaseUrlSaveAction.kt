/*
 * Validates the typed address, stores it through CommunityApi, closes the settings dialog, then
 * routes on whether a token is stored.
 */
package com.zenverel.poweramp

import android.widget.EditText

import com.zenverel.poweramp.net.CommunityApi

/** Settings dialog: saves the base URL, then opens login or the feed. */
class SettingsBaseUrlSaveAction(
    private val baseEt: EditText,
    private val activity: CommunityActivity
) : () -> Unit {
    override fun invoke() {
        val s = baseEt.text.toString().trim().trimEnd('/')
        // Only the "http" prefix is checked; on failure nothing is saved.
        if (!s.startsWith("http")) { activity.toast("地址要以 http(s):// 开头"); return }
        CommunityApi.setBase(activity, s)
        activity.settingsDlg?.dismiss()
        // An empty token means login is needed.
        if (CommunityApi.token(activity).isEmpty()) activity.showAuth() else activity.showFeed(true)
    }
}
