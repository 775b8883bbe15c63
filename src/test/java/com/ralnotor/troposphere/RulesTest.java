/*
 * Pins down, case by case, what path look-ups, URL resolution and environment criteria must
 * return, including the null and default cases.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;
import org.junit.Test;

import java.util.List;

/**
 * The rules that the jobs rest on: path look-ups, URLs and criteria.
 */
public class RulesTest extends AppTest {

    @Test
    public void pathLookUpsGiveNullOrTheDefaultWhereAStepIsMissing() {
        JSONObject json = JSONObject.parse("{\"a\": [{\"b\": 1}, {\"b\": \"x\", \"c\": true}], \"d\": {\"e\": 2.5}}");
        assertEquals("x", json.search("a[1].b"));
        // a holds two items, so index 2 is past the end; d[0] indexes an object, and a.b asks a
        // list for a key; each of these gives null.
        assertNull(json.search("a[2].b"));
        assertNull(json.search("d[0]"));
        assertNull(json.search("a.b"));
        assertTrue(json.searchBoolean("a[1].c", false));
        // a[1].b is the string x, not a boolean, so the default true comes back.
        assertTrue(json.searchBoolean("a[1].b", true));
        // With a density of 1, 2.5 dp rounds up to 3; d.f is missing, so the default 7 is
        // returned.
        assertEquals(3, json.searchDpx("d.e", 0));
        assertEquals(7, json.searchDpx("d.f", 7));
    }

    @Test
    public void urlsResolveAgainstTheConfigOrThePage() {
        Config.load("{\"base_url\": \"file:///app/\"}");
        // An empty or null input gives null, a relative path joins base_url, and a value with a
        // scheme such as action: is kept as it is.
        assertNull(Utils.realUrl(""));
        assertNull(Utils.getAlternativeResourceUrl(null));
        assertEquals("file:///app/pages/a.json", Utils.realUrl("pages/a.json"));
        assertEquals("action:search", Utils.realUrl("action:search"));
        // From a list the first entry is used, and with a page URL the name resolves against that
        // page's folder.
        assertEquals("file:///app/b.png", Utils.getAlternativeResourceUrl(List.of("b.png", "c.png")));
        assertEquals("file:///app/pages/b.png", Utils.getAlternativeResourceUrl(List.of("b.png"), "file:///app/pages/a.json"));
    }

    @Test
    public void criteriaAreMetWhenEveryVariableHoldsItsValue() {
        Environment.env.put("armed", true);
        Environment.env.put("zone", "hall");
        assertTrue(Environment.env.criteriaMet(JSONObject.parse("{\"armed\": true, \"zone\": \"hall\"}")));
        // Every key must hold its value: door is never set, and zone is hall, not yard.
        assertFalse(Environment.env.criteriaMet(JSONObject.parse("{\"armed\": true, \"door\": true}")));
        assertFalse(Environment.env.criteriaMet(JSONObject.parse("{\"zone\": \"yard\"}")));
    }
}
