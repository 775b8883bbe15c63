package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;

import com.ralnotor.troposphere.actionbar.R;
import com.ralnotor.troposphere.utils.Environment;

import org.junit.Test;

import java.util.List;

public class ButtonsTest extends AppTest {

    private static final String BUTTONS = """
            "navigation_subview": {"background_color": "#3F51B5"},
            "badge": {"background_color": "#00FF00"},
            "right_buttons": [
              {"name": "alarm", "url": "alarm.json", "image_normal_state": "file:///android_asset/images/home.png", "is_omnipresent": true},
              {"name": "broken", "url": "alarm.json", "image_normal_state": "missing.png", "is_omnipresent": true},
              {"name": "lock", "url": "action:set_title?title=Locked", "image_normal_state": "file:///android_asset/images/cart.png",
               "image_selected_state": "file:///android_asset/images/cart_selected.png", "selected_condition": "armed"},
              {"name": "cam", "url": "cam.json", "image_normal_state": "file:///android_asset/images/search.png"}
            ]""";

    private void start(String homeItems) throws Exception {
        pages("home.json", "{\"action_bar\": {\"title\": \"Home\", \"action_items\": " + homeItems + "}}",
                "alarm.json", "{\"action_bar\": {\"title\": \"Alarm\"}}",
                "two.json", "{\"action_bar\": {\"action_items\": [{\"name\": \"cam\", \"url\": \"alarm.json\"}, {\"name\": \"alarm\", \"hidden\": true}]}}");
        start(BUTTONS, "");
    }

    @Test
    public void buttonsShowTheirImagesAndOpenTheirUrls() throws Exception {
        start("[\"lock\"]");
        assertEquals(List.of(GREEN, ORANGE), colors(R.id.right_container));
        button(R.id.right_container, 1).performClick();
        settle();
        assertEquals("Locked", title());
        button(R.id.right_container, 0).performClick();
        settle();
        assertEquals("Alarm", title());
    }

    @Test
    public void selectedImageShowsWhileTheConditionHolds() throws Exception {
        start("[\"lock\"]");
        assertEquals(ORANGE, (int) colors(R.id.right_container).get(1));
        Environment.env.put("armed", true);
        open("home.json");
        assertEquals(PINK, (int) colors(R.id.right_container).get(1));
    }

    @Test
    public void actionItemsOfEachPageShowAndHideButtons() throws Exception {
        start("[\"lock\", {\"name\": \"cam\", \"visibility_criteria\": \"cams_on\"}]");
        assertEquals(List.of(GREEN, ORANGE), colors(R.id.right_container));
        Environment.env.put("cams_on", true);
        open("home.json");
        assertEquals(List.of(GREEN, ORANGE, YELLOW), colors(R.id.right_container));
        open("two.json");
        assertEquals(List.of(YELLOW), colors(R.id.right_container));
        button(R.id.right_container, 0).performClick();
        settle();
        assertEquals("Alarm", title());
    }

    @Test
    public void actionsChangeTheButtonsAtOnce() throws Exception {
        start("[\"lock\"]");
        open("action:hide_button?name=lock");
        open("action:show_button?name=cam");
        open("action:hide_button?name=nobody");
        assertEquals(List.of(GREEN, YELLOW), colors(R.id.right_container));
        open("action:show_button?name=lock");
        open("action:set_button_state?name=lock&state=image_selected_state");
        assertEquals(List.of(GREEN, PINK, YELLOW), colors(R.id.right_container));
        open("action:set_badge?name=alarm&text=3");
        open("action:set_badge?name=nobody&text=3");
        assertEquals(0xFF00FF00, badgeColor(button(R.id.right_container, 0)));
        open("action:set_badge?name=alarm&text=");
        assertEquals(0, badgeColor(button(R.id.right_container, 0)));
    }
}
