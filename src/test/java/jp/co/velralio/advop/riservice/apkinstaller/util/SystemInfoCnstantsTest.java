/*
 * Checks that toFixedDateString writes the epoch in UTC while the default zone is Tokyo, then
 * restores the earlier default zone so later tests in the JVM are unaffected.
 */
package jp.co.velralio.advop.riservice.apkinstaller.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class SystemInfoCnstantsTest {
    @Test
    public void fixedDateStringIsUtcInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("1970-01-01T00:00:00Z", SystemInfoCnstants.toFixedDateString(new Date(0)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
