/*
 * Robolectric-run tests give hand-built JSON to the deserializeFromJson factories of Place,
 * PlaceProfile and UserStay. They check parsed fields, defaults for absent keys, equality,
 * ordering, toString text, and the exceptions thrown when required keys are missing. OFFICE is the
 * shared fixture: it is parsed alone, turned into variants by string replacement, and embedded
 * twice in stay(), once as the selected place and once as the first candidate.
 */
package com.ixnoria.user.content.data;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Place, PlaceProfile and UserStay as the server's JSON makes them. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Its coordinates equal the stay's centroid, which is why candidate 0 measures distance 0.
     */
    private static final String OFFICE = "{\"id\":\"3\",\"latE6\":37789900,\"lngE6\":-122400900,\"name\":\"Office\",\"category\":\"Address-Only\"}";

    /**
     * Each call builds a new object, so the later test can remove and put keys without touching
     * the stay parsed first.
     */
    private static JSONObject stay() throws Exception {
        return new JSONObject("{\"id\":102,\"startTime\":1796115600,\"endTime\":1796144400,\"deviceId\":7,"
                + "\"centroidLatE6\":37789900,\"centroidLngE6\":-122400900,\"selectedPoi\":" + OFFICE + ","
                + "\"candidates\":[" + OFFICE + ",{\"id\":\"4\",\"latE6\":37804390,\"lngE6\":-122400900}],\"wifi\":2}");
    }

    @Test
    public void placeParsesWithDefaultsAndIsEqualById() throws Exception {
        Place bare = Place.deserializeFromJson(new JSONObject("{\"id\":\"4\",\"latE6\":1,\"lngE6\":2}"));
        // With no name the Place reports a single space, with no address an empty string, and with
        // no category id 1.
        assertEquals(" ", bare.getName());
        assertEquals("", bare.getAddress());
        assertEquals(1, bare.getInternalCategoryId());
        assertFalse(bare.isAddressOnly());

        Place office = Place.deserializeFromJson(new JSONObject(OFFICE));
        assertTrue(office.isAddressOnly());
        // Only the name differs, yet the places are equal, so equality and hashCode follow the id
        // "3".
        assertEquals(office, Place.deserializeFromJson(new JSONObject(OFFICE.replace("Office", "Other"))));
        assertEquals(office.hashCode(), Place.deserializeFromJson(new JSONObject(OFFICE)).hashCode());
        assertNotEquals(office, bare);
        // Identical JSON parsed as a PlaceProfile is still unequal, so equals also depends on the
        // class.
        assertNotEquals("another class", office, PlaceProfile.deserializeFromJson(new JSONObject(OFFICE)));
        assertTrue(office.toString().contains("name=Office"));
        try {
            // With no id key, parsing throws.
            Place.deserializeFromJson(new JSONObject("{\"latE6\":1,\"lngE6\":2}"));
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void placeProfileNeedsANameAndSortsByItIgnoringCase() throws Exception {
        // Replacing the closing brace appends visit fields, while the absent timeoffirstvisit
        // reads back as 0.
        PlaceProfile office = PlaceProfile.deserializeFromJson(new JSONObject(OFFICE.replace("}", ",\"visitcount\":2,\"timeoflastvisit\":9}")));
        assertEquals(2, office.getVisitCount());
        assertEquals(9, office.getTimeOfLastVisit());
        assertEquals(0, office.getTimeOfFirstVisit());
        PlaceProfile bakery = PlaceProfile.deserializeFromJson(new JSONObject(OFFICE.replace("Office", "bakery")));
        // "bakery" comes before "Office" only when case is ignored, because plain String order
        // puts 'O' before 'b'.
        assertTrue(bakery.compareTo((Object) office) < 0);
        try {
            // With no name, PlaceProfile parsing throws even though Place would accept the same
            // JSON.
            PlaceProfile.deserializeFromJson(new JSONObject("{\"id\":\"4\",\"latE6\":1,\"lngE6\":2}"));
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void userStayParsesItsPlacesAndMeasuresCandidates() throws Exception {
        UserStay stay = UserStay.deserializeFromJson(stay());
        assertEquals(102, stay.getId());
        assertEquals(2, stay.getCandidates().size());
        assertTrue(stay.hasSelectedPlace());
        assertTrue(stay.hasWifi());
        assertTrue("confident by default", stay.isConfident());
        assertEquals(0f, stay.candidateDistance(0), 0.001f);
        // Candidate 1 has the same longitude and lies 14490 E6 units north, which is expected to
        // measure 1.0 within 0.01; index 2 is past the list and gives -1.
        assertEquals(1.0f, stay.candidateDistance(1), 0.01f);
        assertEquals(-1f, stay.candidateDistance(2), 0);
        String text = stay.toString();
        assertTrue(text.startsWith("Office\n"));
        // Wifi 2 reads as true.
        assertTrue(text.contains("[SID=102|PID=3|WIFI=true]"));

        JSONObject json = stay();
        json.remove("selectedPoi");
        json.put("confident", 0);
        UserStay unsure = UserStay.deserializeFromJson(json);
        assertFalse(unsure.hasSelectedPlace());
        assertTrue(unsure.toString().contains("[SID=102|PID=-1|WIFI=true]"));
        // Without selectedPoi, PID prints as -1, yet getSelectedPlace still returns a place with
        // id 3, the first candidate's id.
        assertEquals(3, unsure.getSelectedPlace().getId());
        assertFalse(unsure.isConfident());
        // The feedback value overrides confident 0: an update makes the stay confident, a delete
        // does not.
        json.put("feedback", UserStay.FEEDBACK_UPDATE);
        assertTrue(UserStay.deserializeFromJson(json).isConfident());
        json.put("feedback", UserStay.FEEDBACK_DELETE);
        assertFalse(UserStay.deserializeFromJson(json).isConfident());
        // The stays are equal although one lacks selectedPoi and has confident 0.
        assertEquals(stay, unsure);

        // A single candidate missing latE6 makes the whole stay fail to parse.
        json.getJSONArray("candidates").getJSONObject(1).remove("latE6");
        try {
            UserStay.deserializeFromJson(json);
            fail("one bad candidate spoils the stay");
        } catch (Exception expected) {
        }
    }
}
