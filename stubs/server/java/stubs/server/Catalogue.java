package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the streaming service's server: its catalogue, read from catalogue.json beside this class
 * and answered in the JSON shape of the app's models (ResMovie, ResLightContent, ResHomeTags,
 * LiveChannelSchedule, ResMenuItem).
 */
final class Catalogue {

    private final String host;
    private final JsonObject data;
    private final Map<String, String> categoryNames = new LinkedHashMap<>();
    private final Map<String, JsonObject> raw = new LinkedHashMap<>();
    private final Map<String, JsonObject> items = new LinkedHashMap<>();

    /** host is "127.0.0.1:<port>", the address the item URLs point at. */
    Catalogue(String host) {
        this.host = host;
        try (Reader reader = new InputStreamReader(Catalogue.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement category : data.getAsJsonArray("categories")) {
            categoryNames.put(string(category, "id"), string(category, "name"));
        }
        for (JsonElement item : data.getAsJsonArray("items")) {
            raw.put(string(item, "id"), item.getAsJsonObject());
        }
        for (JsonObject item : raw.values()) items.put(string(item, "id"), toMovie(item));
    }

    /** The ResMovie of an item as lists give it, or null for an unknown id. */
    JsonObject item(String contentId) {
        return contentId == null ? null : items.get(contentId);
    }

    /**
     * The ResMovie of an item with its details: similar titles, a series' episodes, a channel's shows.
     * An episode of a series gets those of its series.
     */
    JsonObject details(String contentId) {
        JsonObject item = item(contentId);
        if (item == null) return null;
        JsonObject details = item.deepCopy();
        JsonObject source = raw.get(contentId);
        String root = source.has("series") ? string(source, "series") : contentId;
        JsonArray similar = new JsonArray();
        for (JsonObject other : items.values()) {
            String kind = string(raw.get(string(other, "id")), "kind");
            if (!string(other, "id").equals(root) && !kind.equals("episode") && kind.equals(string(raw.get(root), "kind"))
                    && shareCategory(other, item) && similar.size() < 6) {
                similar.add(other);
            }
        }
        details.add("similar", similar);
        List<JsonObject> episodes = new ArrayList<>();
        for (JsonObject episode : raw.values()) {
            if (root.equals(string(episode, "series"))) episodes.add(episode);
        }
        episodes.sort(Comparator.comparingInt((JsonObject e) -> number(e, "season")).thenComparingInt(e -> number(e, "episodeNumber")));
        JsonArray episodeList = new JsonArray();
        for (JsonObject episode : episodes) {
            JsonObject entry = new JsonObject();
            JsonObject info = episode.getAsJsonObject("info");
            entry.addProperty("contentId", string(episode, "id"));
            entry.addProperty("season", string(info, "season"));
            entry.addProperty("episodeNo", string(info, "episodeNumber"));
            entry.addProperty("episodeTitle", string(info, "episodeTitle"));
            episodeList.add(entry);
        }
        details.add("episodes", episodeList);
        details.add("shows", source.has("shows") ? source.get("shows").deepCopy() : new JsonArray());
        return details;
    }

    /** The items of a category (by category id) or of a tag, in catalogue order. */
    List<JsonObject> list(String id, boolean category) {
        List<JsonObject> list = new ArrayList<>();
        for (Map.Entry<String, JsonObject> entry : raw.entrySet()) {
            JsonArray ids = entry.getValue().getAsJsonArray(category ? "categories" : "tags");
            if (ids != null && ids.contains(new JsonPrimitive(id))) list.add(items.get(entry.getKey()));
        }
        return list;
    }

    /** ResHomeTags of the home screen, the Carousel tag first. */
    JsonArray homeTags() {
        JsonArray tags = new JsonArray();
        for (JsonElement tag : data.getAsJsonArray("tags")) {
            JsonObject homeTag = new JsonObject();
            homeTag.addProperty("id", string(tag, "id"));
            homeTag.addProperty("tag", string(tag, "id"));
            homeTag.addProperty("title", string(tag, "title"));
            homeTag.addProperty("tagType", string(tag, "tagType"));
            tags.add(homeTag);
        }
        return tags;
    }

    /** For each home tag, its items as ResLightContent. */
    JsonObject homeContent() {
        JsonObject content = new JsonObject();
        for (JsonElement tag : homeTags()) {
            JsonArray light = new JsonArray();
            for (JsonObject item : list(string(tag, "tag"), "category".equals(string(tag, "tagType")))) {
                JsonObject entry = new JsonObject();
                entry.addProperty("contentId", string(item, "id"));
                for (String key : new String[]{"title", "episodeTitle"}) {
                    if (item.getAsJsonObject("info").has(key)) entry.add(key, item.getAsJsonObject("info").get(key));
                }
                for (String key : new String[]{"live", "channel", "originalRelease", "imageUrls"}) {
                    if (item.has(key)) entry.add(key, item.get(key));
                }
                light.add(entry);
            }
            content.add(string(tag, "tag"), light);
        }
        return content;
    }

    /** ResMenuItem list: the categories in catalogue order. */
    JsonArray menu() {
        JsonArray menu = new JsonArray();
        for (Map.Entry<String, String> category : categoryNames.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("categoryId", category.getKey());
            item.addProperty("categoryName", category.getValue());
            menu.add(item);
        }
        return menu;
    }

    /** LiveChannelSchedule for today (UTC): each channel's programs in turn from 00:00 to 24:00. */
    JsonObject schedule() {
        JsonObject schedule = new JsonObject();
        Instant midnight = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant();
        for (JsonElement channel : data.getAsJsonArray("schedule")) {
            JsonArray programs = channel.getAsJsonObject().getAsJsonArray("programs");
            JsonArray list = new JsonArray();
            Instant start = midnight;
            for (int i = 0; start.isBefore(midnight.plusSeconds(86400)); i++) {
                JsonElement program = programs.get(i % programs.size());
                Instant end = start.plusSeconds(60L * program.getAsJsonObject().get("minutes").getAsInt());
                JsonObject details = new JsonObject();
                details.addProperty("contentId", string(channel, "contentId"));
                details.addProperty("programName", string(program, "programName"));
                details.addProperty("description", string(program, "description"));
                details.addProperty("startDateTime", BackendServer.iso(start));
                details.addProperty("endDateTime", BackendServer.iso(end));
                list.add(details);
                start = end;
            }
            schedule.add(string(channel, "field"), list);
            schedule.addProperty(string(channel, "field") + "Image", "http://" + host + "/images/" + string(channel, "contentId") + ".png");
        }
        return schedule;
    }

    private JsonObject toMovie(JsonObject source) {
        JsonObject movie = source.deepCopy();
        String id = string(source, "id");
        JsonObject series = raw.get(string(source, "series"));
        JsonObject info = movie.getAsJsonObject("info");
        info.addProperty("contentId", id);
        if (series != null) {
            info.addProperty("title", string(series.get("info"), "title"));
            movie.add("categories", series.get("categories").deepCopy());
            movie.add("providerId", series.get("providerId"));
        }
        JsonArray categories = new JsonArray();
        for (JsonElement category : movie.has("categories") ? movie.getAsJsonArray("categories") : new JsonArray()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", category.getAsString());
            entry.addProperty("name", categoryNames.get(category.getAsString()));
            categories.add(entry);
        }
        movie.add("categories", categories);
        JsonArray types = new JsonArray();
        JsonObject type = new JsonObject();
        type.addProperty("type", string(source, "kind").equals("episode") ? "series" : string(source, "kind"));
        types.add(type);
        movie.add("types", types);
        JsonObject imageUrls = new JsonObject();
        for (String size : new String[]{"carousel", "screen", "posterLarge", "posterMedium", "posterSmall"}) {
            imageUrls.addProperty(size, "//" + host + "/images/" + id + "-" + size + ".png");
        }
        movie.add("imageUrls", imageUrls);
        JsonObject streamUrls = new JsonObject();
        streamUrls.addProperty("mobile", "http://" + host + "/hls/" + id + "/master.m3u8");
        movie.add("streamUrls", streamUrls);
        movie.addProperty("live", source.has("live") && source.get("live").getAsBoolean());
        movie.addProperty("channel", source.has("channel") && source.get("channel").getAsBoolean());
        for (String key : new String[]{"kind", "series", "tags", "shows"}) movie.remove(key);
        return movie;
    }

    private static boolean shareCategory(JsonObject a, JsonObject b) {
        for (JsonElement category : a.getAsJsonArray("categories")) {
            for (JsonElement other : b.getAsJsonArray("categories")) {
                if (string(category, "type").equals(string(other, "type"))) return true;
            }
        }
        return false;
    }

    private static int number(JsonObject item, String key) {
        return Integer.parseInt(string(item.get("info"), key));
    }

    static String string(JsonElement object, String key) {
        JsonElement value = object == null || !object.isJsonObject() ? null : object.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
