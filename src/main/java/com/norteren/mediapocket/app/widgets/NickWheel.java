/*
 * Models a wheel split into totalNicks steps, 100 by default, with a current position. advance
 * moves and wraps that position, then notifies each registered NickWheelListener. saveState and
 * restoreState carry both counters through a Bundle under class-prefixed keys.
 */
package com.norteren.mediapocket.app.widgets;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NickWheel {
    private List listeners = new ArrayList() ;
    private int totalNicks = 100 ;
    private int currentNick = 0 ;

    /**
     * Each nick spans 360/totalNicks degrees, so with 100 nicks position 25 gives 90 degrees.
     */
    public final float getAngle() {
        return ( 360f / totalNicks ) * currentNick ;        
    }

    /** Advances the currentNick by amount value. The value is normalized
     * between [0, totalNicks). */

    public final void advance( int amount ) {

        currentNick += amount ;
        // Example: at 95, advance(10) gives 105, which wraps to 5. At 3, advance(-5) gives -2,
        // which becomes 98.
        if ( currentNick >= totalNicks )
            currentNick %= totalNicks ;
        else if ( currentNick < 0 )
            currentNick = totalNicks + currentNick ;

        Iterator iter = listeners.iterator() ; 
        while ( iter.hasNext() )
            ( ( NickWheelListener ) iter.next() ).onNickChanged( this, amount ) ;

    }

    public final int getTotalNicks() {
        return totalNicks ;
    }

    public final int getCurrentNick() {
        return currentNick ;
    }

    public final void addListener( NickWheelListener listener ) {
        listeners.add( listener ) ;
    }

    public final void removeListener( NickWheelListener listener ) {
        listeners.remove( listener ) ;
    }

    private static String keyPrefix() {
        return NickWheel.class.getSimpleName() + "." ;
    }

    public final void saveState( Bundle bundle ) {
        String keyPrefix = NickWheel.keyPrefix() ;

        bundle.putInt( keyPrefix + "totalNicks", totalNicks ) ;
        bundle.putInt( keyPrefix + "currentNick", currentNick ) ;
    }

    public static NickWheel restoreState( Bundle bundle ) {
        NickWheel nickWheel = new NickWheel() ;

        String keyPrefix = NickWheel.keyPrefix() ;

        // Listeners are not part of the saved state, so a restored wheel starts with none
        // registered.
        nickWheel.totalNicks = bundle.getInt( keyPrefix + "totalNicks" ) ;
        nickWheel.currentNick = bundle.getInt( keyPrefix + "currentNick" ) ;

        return nickWheel ;
    }
}
