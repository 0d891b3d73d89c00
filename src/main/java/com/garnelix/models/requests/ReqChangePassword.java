/*
 * Request body with the current password, the new password and its repeat; each setter only stores
 * its value, nothing here checks they match.
 */
package com.garnelix.models.requests;

public class ReqChangePassword {
    private String existingPassword;
    private String newPassword;
    private String newPasswordRepeat;

    public void setExistingPassword(String existingPassword) {
        this.existingPassword = existingPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setNewPasswordRepeat(String newPasswordRepeat) {
        this.newPasswordRepeat = newPasswordRepeat;
    }
}
