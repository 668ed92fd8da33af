/*
 * The failure categories that an SdbException reports through its failure field.
 */
package com.example.tizenxupertvinstaller.sdb

enum class SdbFailure {
    CONNECT_TIMEOUT,
    REFUSED,
    UNREACHABLE,
    RESET,
    NO_REPLY,
    DENIED,
    PROTOCOL,
    TRANSFER,
}
