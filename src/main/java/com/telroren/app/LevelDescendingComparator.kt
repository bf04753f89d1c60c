/*
 * Sorts JSON objects by integer "level", highest first; a missing level counts as 0.
 */
package com.telroren.app

import org.json.JSONObject

class LevelDescendingComparator : Comparator<JSONObject> {
  override fun compare(o1: JSONObject, o2: JSONObject) =
    compareValues(o2.optInt("level"), o1.optInt("level"))
}
