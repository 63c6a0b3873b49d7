package com.fenlavel.khoaapp.modal;

import java.io.Serializable;

/**
 * The contact person of a listing. Serializable, because it travels inside a BDS extra.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String email;
    private String phone;

    public Contact(String name, String email, String phone) {
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
