package com.garnelix.models.responses;

import java.util.HashMap;
import java.util.List;

/**
 * Carousel tags and the light content of every tag in one reply, for accounts with several
 * subscriptions.
 */
public class ResContentCarousel {
    private List<ResHomeTags> carousel;
    /**
     * Declared as HashMap, so Gson builds a HashMap; a tag missing from the reply has no entry.
     */
    private HashMap<String, List<ResLightContent>> content;

    public List<ResHomeTags> getCarousel() {
        return carousel;
    }

    public HashMap<String, List<ResLightContent>> getContent() {
        return content;
    }
}
