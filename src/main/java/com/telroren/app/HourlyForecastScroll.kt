package com.telroren.app

import androidx.compose.foundation.lazy.LazyListState

// Scrolls to the tile only when it is not already fully inside the viewport.
suspend fun scrollIntoViewIfNeeded(tiles: LazyListState, index: Int) {
  val visible = tiles.layoutInfo.visibleItemsInfo
  // Nothing is laid out yet, so visibility can't be judged.
  if (visible.isEmpty()) {
    return
  }
  // A partly clipped tile counts as not seen.
  val seen = visible.any {
    it.index == index &&
      it.offset >= tiles.layoutInfo.viewportStartOffset &&
      it.offset + it.size <= tiles.layoutInfo.viewportEndOffset
  }
  if (!seen) {
    tiles.scrollToItem(index)
  }
}
