/*
 * Builds a zip in a temporary folder holding one ordinary entry and one whose name starts with
 * "..", unzips it, and checks that the ordinary file comes out with its content while no
 * escaped.txt appears beside the zip.
 */
package io.ionic.liveupdates

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipUtilityTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun entriesThatClimbOutAreNotExtracted() {
        val zip = File(folder.root, "work/update.zip").apply { parentFile.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("www/index.html"))
            out.write("inside".toByteArray())
            // No closeEntry is needed in between, since putNextEntry closes the entry before it.
            out.putNextEntry(ZipEntry("../escaped.txt"))
            out.write("outside".toByteArray())
        }

        val dir = ZipUtility.unzip(zip)

        assertEquals("inside", File(dir, "www/index.html").readText())
        assertFalse(File(folder.root, "work/escaped.txt").exists())
    }
}
