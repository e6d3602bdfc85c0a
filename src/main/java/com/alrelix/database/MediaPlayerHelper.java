/*
 * Wraps one MediaPlayer that load replaces from a URI string, with play, pause and seek that do
 * nothing until a player exists, and helpers that turn the player's millisecond times into
 * hh:mm:ss text.
 */
package com.alrelix.database;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class MediaPlayerHelper {
    public boolean      loading     = false;
    public MediaPlayer  mediaPlayer;

    // 재생 중이 아니면 재생 시작
    public void play() {
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    // 현재 재생 시간 이동
    public void seekTo( int pos ) {
        if (mediaPlayer == null) return;
        mediaPlayer.seekTo(pos);
    }

    public void load( Context context, String urlpath ) {
        loading = true;
        try{
            // The old player is released before its reference is replaced, freeing its resources.
            if( mediaPlayer != null ) mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(context, Uri.parse(urlpath) );
            // MediaPlayer.create returns null when the source cannot be opened, leaving
            // mediaPlayer null so the other methods fall back to their defaults.
            if( mediaPlayer == null ) return;
            // create returns a prepared player; only a stopped one needs preparing again.
            if( mediaPlayer.isPlaying() ) { mediaPlayer.stop(); mediaPlayer.prepare(); }
        }catch( IllegalStateException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    // 시간 포맷 변환
    public String formatTime(int time) {
        if( time <= 0 ) return "00:00:00";

        // Time is in seconds; example: 3725 gives sec 5, min 2 and hour 1, so "01:02:05".
        int sec = time % 60;
        int min = ( time / 60 ) % 60;
        int hour = ( time / 3600 ) % 60;

        return String.format( "%02d:%02d:%02d",hour,min,sec );
    }

    // 멈춤 처리
    public void pause() {
        if( mediaPlayer == null ) return;
        if( mediaPlayer.isPlaying() ) mediaPlayer.pause();
    }

    public int getDuration(){
        if( mediaPlayer == null ) return 0;
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition(){
        if( mediaPlayer == null ) return 0;
        return mediaPlayer.getCurrentPosition();
    }

    public String getDurationText(){
        if( mediaPlayer == null ) return "00:00:00";
        // getDuration is in milliseconds, so it is divided by 1000 into whole seconds before
        // formatting.
        return formatTime( mediaPlayer.getDuration() / 1000 ) ;
    }

    public String getPositionText(){
        if( mediaPlayer == null ) return "00:00:00";
        return formatTime( mediaPlayer.getCurrentPosition() / 1000 ) ;
    }
}
