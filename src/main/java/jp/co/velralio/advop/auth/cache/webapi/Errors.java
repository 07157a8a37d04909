/*
 * Holds a list of error entries, each with a message and its message_id.
 */
package jp.co.velralio.advop.auth.cache.webapi;

import java.util.List;

public class Errors {
    public List<Error> errors;
    public class Error {
        public String message;
        public String message_id;
    }
}
