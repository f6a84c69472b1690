/*
 * Carries ten string values for one tag, all given at construction, each readable and replaceable
 * through its own getter and setter; no value is parsed, checked or derived from another.
 */
package com.bravonor.anickd.lib;

/**
 * Equality here is Object identity, unlike SpinObject.
 */
public class TagMaker {
    /**
     * Fields have package access, so classes in this package can read or change them directly
     * without the setters.
     */
    String id;
    String pc_no;
    String part_no;
    String part_color;
    String control_no;
    String lbl_ttl_qty;
    String model_no;
    /**
     * lbl_ttl_qty and action_act_qty are text, so any comparison between them needs parsing by the
     * caller.
     */
    String action_act_qty;
    String status;
    /**
     * payload is stored as an opaque string; this class neither builds nor reads its contents.
     */
    String payload;

    /**
     * All ten parameters are Strings taken by position, so passing pc_no and part_no swapped still
     * compiles and stores them in the wrong fields; nulls are kept as given.
     */
    public TagMaker(String id, String pc_no, String part_no, String part_color, String control_no, String lbl_ttl_qty, String model_no,
                    String action_act_qty, String status, String payload) {
        this.id = id;
        this.pc_no = pc_no;
        this.part_no = part_no;
        this.part_color = part_color;
        this.control_no = control_no;
        this.lbl_ttl_qty = lbl_ttl_qty;
        this.model_no = model_no;
        this.action_act_qty = action_act_qty;
        this.status = status;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPc_no() {
        return pc_no;
    }

    public void setPc_no(String pc_no) {
        this.pc_no = pc_no;
    }

    public String getPart_no() {
        return part_no;
    }

    public void setPart_no(String part_no) {
        this.part_no = part_no;
    }

    public String getPart_color() {
        return part_color;
    }

    public void setPart_color(String part_color) {
        this.part_color = part_color;
    }

    public String getControl_no() {
        return control_no;
    }

    public void setControl_no(String control_no) {
        this.control_no = control_no;
    }

    public String getLbl_ttl_qty() {
        return lbl_ttl_qty;
    }

    public void setLbl_ttl_qty(String lbl_ttl_qty) {
        this.lbl_ttl_qty = lbl_ttl_qty;
    }

    public String getModel_no() {
        return model_no;
    }

    public void setModel_no(String model_no) {
        this.model_no = model_no;
    }

    public String getAction_act_qty() {
        return action_act_qty;
    }

    public void setAction_act_qty(String action_act_qty) {
        this.action_act_qty = action_act_qty;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
