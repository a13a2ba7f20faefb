/*
 * Carries the numeric code and message of a failed database operation, with a nested enum giving
 * named error kinds their fixed numeric codes.
 */
package com.selvefen.glo3d.firebase.db;

/**
 * Firebase DB exceptions class
 */
public class DbException {

    public DbException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public DbException(int code) {
        this(code, "");
    }

    public enum DbError {
        AlbumNameDuplicate(1000);

        int code;

        DbError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    public int code;
    public String message;
}
