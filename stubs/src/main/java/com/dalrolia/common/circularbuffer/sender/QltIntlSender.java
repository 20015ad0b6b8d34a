/*
 * Stand-in for the maker's common library (com.dalrolia.common), which can't be had:
 * written from what this project's code calls.
 */
package com.dalrolia.common.circularbuffer.sender;

/** A QltSender that encodes the messages in its own charset. */
public class QltIntlSender extends QltSender {

    public QltIntlSender(String host, int port, String charsetName) {
        super(host, port);
        this.charsetName = charsetName;
    }
}
