package com.zenverel.poweramp.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateCheckerTest {
    @Test fun parseReadsTheVersionMetaInEitherAttributeOrder() {
        assertEquals(UpdateChecker.Remote(12, "1.2.0"), UpdateChecker.parse(
            """<meta name="app-version" content=" 12 "><META CONTENT='1.2.0' NAME='app-version-name'>"""))
        assertEquals(UpdateChecker.Remote(7, "7"), UpdateChecker.parse("<meta content=\"7\" name=\"app-version\">"))
        assertNull(UpdateChecker.parse("<meta name=\"app-version\" content=\"soon\">"))
    }
}
