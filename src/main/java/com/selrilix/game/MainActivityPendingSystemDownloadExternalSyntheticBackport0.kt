/*
 * Declares an empty class with no members or behaviour of its own.
 */
package com.selrilix.game

class MainActivityPendingSystemDownloadExternalSyntheticBackport0
