/*
 * IOException that carries the status code the update server returned.
 */
package com.telroren.app.updates

import com.telroren.app.i18n.trf
import java.io.IOException

class UpdateServerException(val status: Int) : IOException(trf("Update server returned %s", status))
