package com.lansatec.yalgaar_api;

/**
 * The outcome of an operation, carried in the communicator's broadcasts.
 */
enum Status {
    OK, ERROR
}
