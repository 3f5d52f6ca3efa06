/*
 * Stand-in for the phone's SMS service, which is the game's billing and is not rebuilt here.
 * MicroEmulator opens "sms://" addresses through this class. It answers unpaid: send refuses, as a
 * phone does when the user declines, unless a test's own call has set accepting. No start,
 * setting or data sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /**
     * Set only by a test, to take the paid path.
     */
    public static boolean accepting;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!accepting) {
            throw new SecurityException("the user declined to send the message");
        }
    }

    public void close() throws IOException {
    }
}
