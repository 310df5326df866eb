/*
 * A single-value enum with no behaviour of its own.
 */
package com.mivorio.dev781143.app1047138;

// The kind of player the screens ask for when they bind AudioService; the app has one, a streaming player.
enum PlayerType {
	STREAM
}
