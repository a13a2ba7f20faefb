/*
 * Login credentials whose equality and hash use only email, ignoring pass and nickname.
 */
package com.selvefen.glo3d.dto

data class LoginUser(var email: String, val pass: String, val nickname:String?) {

    override fun equals(other: Any?): Boolean {
        return (other as LoginUser).email == email
    }
    override fun hashCode(): Int {
        return email.hashCode()
    }
}
