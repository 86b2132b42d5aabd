/*
 * Plain holders for stored content: categories with a counter, and streams whose subclasses add no
 * fields, so one shape serves live, movie and series rows. There are also guide programmes,
 * per-type import statuses, and small records for picture paths, recent items and sort positions.
 */
package com.pelvinor.kingthreesixfivetvboxapp.model

import java.io.File

class LiveStreamCategoryIdDBModel {
    var liveStreamCategoryID: String? = null
    var liveStreamCategoryName: String? = null
    var liveStreamCounter: Int = 0
}

/** A stored stream: a live channel, a movie, or (through SeriesDBModel) a series. */
open class LiveStreamsDBModel {
    var streamId: String? = null
    var name: String? = null
    var streamIcon: String? = null
    var categoryId: String? = null
    var epgChannelId: String? = null
    var streamUrl: String? = null
    var added: Long = 0
}

class VodStreamDBModelOneStream : LiveStreamsDBModel()

class SeriesDBModel : LiveStreamsDBModel()

class SeriesDBModelOneStream : LiveStreamsDBModel()

/** A programme of the guide, times in milliseconds. */
class EPGProgrammeModel(val channelId: String, val title: String, val start: Long, val stop: Long)

/**
 * date defaults to the moment of construction, in epoch milliseconds. checkPlaylistImportStatus
 * takes the newest date among the downloaded rows as the time of the last import.
 */
class ImportStatusModel(var type: String, var status: String, var date: Long = System.currentTimeMillis())

class PlaylistPictureFilePathExistsModel(val isFileExists: Boolean, val filePath: File)

class RecentMoviesInfoModel(var streamId: String, var name: String, var streamType: String)

class SortingModelClass(var categoryId: String, var streamType: String, var position: Int)
