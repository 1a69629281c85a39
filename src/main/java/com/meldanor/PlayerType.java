package com.meldanor;

/**
 * How the audio player plays its tracks.
 */
enum PlayerType
{
	STREAM
}
