package com.pelvinor.kingthreesixfivetvboxapp.callback

import com.google.gson.annotations.SerializedName

// Replies of the player API (player_api.php), mapped by Gson.

open class CategoryCallback {
    @SerializedName("category_id") var categoryId: String? = null
    @SerializedName("category_name") var categoryName: String? = null
    @SerializedName("parent_id") var parentId: String? = null
}

class LiveStreamCategoriesCallback : CategoryCallback()

class VodCategoriesCallback : CategoryCallback()

class GetSeriesStreamCategoriesCallback : CategoryCallback()

open class StreamCallback {
    @SerializedName("stream_id") var streamId: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("stream_icon") var streamIcon: String? = null
    @SerializedName("category_id") var categoryId: String? = null
    @SerializedName("added") var added: String? = null
}

class LiveStreamsCallback : StreamCallback() {
    @SerializedName("epg_channel_id") var epgChannelId: String? = null
}

class VodStreamsCallback : StreamCallback() {
    @SerializedName("container_extension") var containerExtension: String? = null
}

class GetSeriesStreamCallback {
    @SerializedName("series_id") var seriesId: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("cover") var cover: String? = null
    @SerializedName("category_id") var categoryId: String? = null
    @SerializedName("last_modified") var lastModified: String? = null
}

/** A series' seasons and episodes; episodes are keyed by season number. */
class SeriesInfoCallback {
    @SerializedName("episodes") var episodes: Map<String, List<Episode>>? = null

    class Episode {
        @SerializedName("id") var id: String? = null
        @SerializedName("episode_num") var episodeNum: Int = 0
        @SerializedName("title") var title: String? = null
        @SerializedName("container_extension") var containerExtension: String? = null
    }
}

// Replies of the OneStream API: each list arrives under "data".

open class OneStreamContent {
    @SerializedName("id") var id: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("category_id") var categoryId: String? = null
    @SerializedName("stream_url") var streamUrl: String? = null
    @SerializedName("icon") var icon: String? = null
    @SerializedName("epg_channel_id") var epgChannelId: String? = null
    @SerializedName("added") var added: String? = null
}

class LiveStreamCategoriesCallbackOneStream {
    @SerializedName("data") var data: ArrayList<Content>? = null

    class Content : OneStreamContent()
}

class LiveStreamsCallbackOneStreamAPI {
    @SerializedName("data") var data: ArrayList<Content>? = null

    class Content : OneStreamContent()
}

class VodStreamsCallbackOneStream {
    @SerializedName("data") var data: ArrayList<Content>? = null

    class Content : OneStreamContent()
}

class GetSeriesStreamCallbackOneStream {
    @SerializedName("data") var data: ArrayList<Content>? = null

    class Content : OneStreamContent()
}
