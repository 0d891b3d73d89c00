/*
 * Reply of api/home/tags: the home tags under the JSON key data.
 */
package com.garnelix.models.responses;

import java.util.List;

public class ResHomeTagsList {
    public List<ResHomeTags> data;
}
