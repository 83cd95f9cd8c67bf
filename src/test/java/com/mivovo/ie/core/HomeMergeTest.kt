package com.mivovo.ie.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeMergeTest {
    private fun j(s: String) = JSONObject(s)
    private fun ids(o: JSONObject, list: String) = o.getJSONArray(list).let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
    private fun item(o: JSONObject, list: String, id: String) = o.getJSONArray(list).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }

    @Test fun homeMergesFieldWiseAndTopLevelComesFromRemote() {
        val out = HomeMerge.merge(
            j("""{"home":{"name":"A","tz":"x"},"v":1}"""),
            j("""{"home":{"name":"B","tz":"x"},"v":2,"onlyLocal":1}"""),
            j("""{"home":{"name":"A","tz":"y"},"v":3,"onlyRemote":1}"""))
        assertEquals("""{"name":"B","tz":"y"}""", HomeMerge.canonical(out.get("home")))
        assertEquals(3, out.getInt("v"))
        assertTrue(out.has("onlyRemote"))
        assertFalse(out.has("onlyLocal"))
        // No base: both sides count as changed, and a plain value conflict keeps the local one.
        assertEquals("L", HomeMerge.merge(null, j("""{"home":"L"}"""), j("""{"home":"R"}""")).get("home"))
        // Removed remotely while unchanged locally: removed.
        assertFalse(HomeMerge.merge(j("""{"home":{"n":1}}"""), j("""{"home":{"n":1}}"""), j("{}")).has("home"))
    }

    @Test fun listsMergePerIdWithDeletionsAndEdits() {
        val base = j("""{"rooms":[{"id":"r1","name":"Hall","size":1},{"id":"r2","name":"Bed"},
            {"id":"r3","name":"Kit"},{"id":"r4","name":"Attic"}],
            "devices":[{"id":"d1","name":"Lamp","host":"a"},{"id":"d2","key":"k0","added":1,"name":"X"}]}""")
        val local = j("""{"rooms":[{"id":"r1","name":"Hall 2","size":1},{"id":"r3","name":"Kit"},
            {"id":"r4","name":"Attic 2"},{"id":"r5","name":"New"}],
            "devices":[{"id":"d1","name":"Lamp","host":"b"},{"id":"d2","key":"kL","added":5,"name":"X"}]}""")
        val remote = j("""{"rooms":[{"id":"r6","name":"Theirs"},{"id":"r1","name":"Hall","size":2},
            {"id":"r2","name":"Bed"}],
            "devices":[{"id":"d2","key":"kR","added":9,"name":"Y"}]}""")
        val out = HomeMerge.merge(base, local, remote)
        // Remote order first, then local-only ids; r2 deleted locally and r3 remotely with the
        // other side untouched; r4 deleted remotely but edited locally stays.
        assertEquals(listOf("r6", "r1", "r4", "r5"), ids(out, "rooms"))
        assertEquals("""{"id":"r1","name":"Hall 2","size":2}""", HomeMerge.canonical(item(out, "rooms", "r1")))
        assertEquals("Attic 2", item(out, "rooms", "r4").getString("name"))
        // A local change of host only does not keep a device the remote side deleted.
        assertEquals(listOf("d2"), ids(out, "devices"))
        // Key changed on both sides: key and added come together from the later one.
        assertEquals("""{"added":9,"id":"d2","key":"kR","name":"Y"}""", HomeMerge.canonical(item(out, "devices", "d2")))
        assertEquals(0, out.getJSONArray("scenes").length())
    }

    @Test fun canonicalIgnoresKeyOrderAndWithoutHostsCopies() {
        assertEquals("""{"a":[true,null],"b":1}""", HomeMerge.canonical(j("""{"b":1,"a":[true,null]}""")))
        assertEquals(HomeMerge.canonical(null), HomeMerge.canonical(JSONObject.NULL))
        val home = j("""{"devices":[{"id":"d","host":"1.2.3.4"}]}""")
        assertEquals("""{"devices":[{"id":"d"}]}""", HomeMerge.canonical(HomeMerge.withoutHosts(home)))
        assertTrue(home.getJSONArray("devices").getJSONObject(0).has("host"))
    }
}
