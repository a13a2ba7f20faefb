package com.selvefen.glo3d.datapack

object YouTube {

    data class YTPlayList(
        var items: ArrayList<YTPlayListItem>?
    ) {
        fun getItemsByOrder(): ArrayList<YTPlayListItem>? {
            if (items != null) {
                if (items!!.size > 1) {
                    // Sorts items in place and returns that same list. position is a String, so
                    // it is compared as a number: "2" comes before "10".
                    items!!.sortBy {
                        it.snippet.position.toIntOrNull()
                    }
                }
            }
            return items
        }
    }


    data class YTPlayListItem(
        var snippet: YTPlayListItemSnippet

    )

    data class YTPlayListItemSnippet(
        var title: String,
        var channelTitle: String,
        var position: String,
        var resourceId: YTPlayListItemSnippetResourceId
    )

    data class YTPlayListItemSnippetResourceId(
        var videoId: String
    )


}
