/*
 * Plain JUnit tests of pure helpers: the device kind from screen size, NEON detection from
 * cpuinfo-style lines, the proxy text, and the engine cache wipe. The cache wipe runs against a
 * temporary directory that the test removes at the end.
 */
package rs.rallavio

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The device's facts, NEON, the proxy's text and the engine caches. */
class DeviceTest {
    @Test
    fun theShorterEdgeInDpTellsATabletFromAPhone() {
        // 1080 px at 420 dpi is about 411 dp on the shorter edge, under 600, so a phone; 1600 px
        // at 320 dpi is 800 dp, so a tablet.
        assertEquals("phone 1080 2400", DeviceFacts.line(1080, 2400, 420))
        assertEquals("tablet 2560 1600", DeviceFacts.line(2560, 1600, 320))
        // With a density of 0 or below, the test expects the split to fall between 599 and 600.
        assertEquals("phone", DeviceFacts.kind(599, 2000, 0))
        assertEquals("tablet", DeviceFacts.kind(600, 2000, -1))
    }

    @Test
    fun neonIsFoundInTheFeaturesOrFromArmV8OrAssumedWithoutFeatures() {
        // The feature key may be lowercase and ASIMD counts as NEON; a word that only starts with
        // neon does not.
        assertTrue(CpuCheck.neonIn(listOf("Processor\t: ARMv7", "Features\t: half thumb fastmult vfp neon")))
        assertTrue(CpuCheck.neonIn(listOf("features : fp ASIMD")))
        assertFalse(CpuCheck.neonIn(listOf("Features\t: half thumb vfp", "CPU architecture: 7")))
        assertFalse(CpuCheck.neonIn(listOf("Features\t: half neonish", "CPU architecture: AArch64")))
        // Architecture 8 implies NEON even without the feature, but the text AArch64 is not read
        // as 8.
        assertTrue(CpuCheck.neonIn(listOf("Features\t: half thumb vfp", "CPU architecture: 8")))
        assertTrue(CpuCheck.neonIn(listOf("Features\t:", "Features\t: half thumb")))
        // When there is no Features line at all, NEON is assumed.
        assertTrue(CpuCheck.neonIn(listOf("Hardware\t: Qualcomm")))
    }

    @Test
    fun theProxyIsAPacOrAHostAndPortWithIpv6Bracketed() {
        // A non-empty PAC URL wins over host and port. An IPv6 host gets brackets only once, and a
        // zero port or a blank host gives no proxy.
        assertEquals(SystemProxy.PAC, SystemProxy.describe("proxy.example", 8080, "http://wpad/proxy.pac"))
        assertEquals("[::1]:8080", SystemProxy.describe("::1", 8080, null))
        assertEquals("[::1]:8080", SystemProxy.describe("[::1]", 8080, ""))
        assertEquals("proxy.example:3128", SystemProxy.describe("proxy.example", 3128, null))
        assertNull(SystemProxy.describe("proxy.example", 0, null))
        assertNull(SystemProxy.describe(" ", 8080, null))
        assertEquals("a,b", SystemProxy.exclusions(arrayOf(" a ", "", "b")))
        assertEquals("", SystemProxy.exclusions(null))
    }

    @Test
    fun engineCachesAreClearedOncePerVersion() {
        val root = Files.createTempDirectory("engine").toFile()
        val files = File(root, "files")
        val cache = File(root, "cache")
        File(cache, "pipelines/a").mkdirs()
        File(cache, "other").mkdirs()
        val first = EngineCache.wipeOnNewVersion(files, cache, "8.1.0 (1)")!!
        // The first wipe names the previous version as unknown and removes only pipelines, leaving
        // other cache entries.
        assertTrue(first, first.contains("(unknown -> 8.1.0 (1)): pipelines"))
        assertFalse(File(cache, "pipelines").exists())
        assertTrue(File(cache, "other").exists())
        // Running again with the same version wipes nothing and returns null.
        assertNull(EngineCache.wipeOnNewVersion(files, cache, "8.1.0 (1)"))
        val next = EngineCache.wipeOnNewVersion(files, cache, "8.2.0 (2)")!!
        assertTrue(next, next.contains("(8.1.0 (1) -> 8.2.0 (2)): nothing was there"))
        // A stamp that can't be written is reported, and the next start clears again.
        val blocked = File(root, "blocked").apply { writeText("a file, not a directory") }
        assertTrue(EngineCache.wipeOnNewVersion(blocked, cache, "9")!!.endsWith("; couldn't remove engine-version"))
        root.deleteRecursively()
    }
}
