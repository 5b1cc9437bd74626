/*
 * Holds one mail item's fields as a plain serializable bean with no MongoDB mapping: headers and
 * body, attachment data, and task and contact fields. All are strings apart from one flag and one
 * list. Nothing links the groups; a caller sets only the fields that apply, and the rest stay
 * null.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;
import java.util.List;

public class MailInfo implements Serializable {

	private String subject;

	private String from;

	private String bodyContent;

	/**
	 * Each kind of recipient is held as one string, not a list; how several addresses are joined
	 * is left to the code that fills it.
	 */
	private String bccRecipients;

	private String ccRecipients;

	private String toRecipients;

	/**
	 * Set separately from attachments; nothing keeps this flag in step with whether the list is
	 * null or empty.
	 */
	private boolean hasAttachments;

	/**
	 * No list is created here, so it stays null until set. Java serialization of this object
	 * throws NotSerializableException if the list or an Attachment in it is not serializable.
	 */
	private List<Attachment> attachments;

	private String taskSubject;

	/**
	 * The task start, reminder and due times are strings with no format imposed or parsed here.
	 */
	private String taskStartDate;

	private String taskReminderTime;

	private String taskDueDate;

	private String contactMobile;

	/**
	 * Each address part is held separately as free text, with no check that the parts belong
	 * together.
	 */
	private String contactAddrStreet;

	private String contactAddrCity;

	private String contactAddrState;

	private String contactAddrCountry;

	private String contactAddrPostalCode;

	/**
	 * An identifier independent of the other fields; nothing here sets or checks it.
	 */
	private String ewsId;

	/**
	 * Declared explicitly so Java serialization does not derive a value from the class shape;
	 * incompatible field changes still break reading older serialized forms.
	 */
	private static final long serialVersionUID = 1L;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(String taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public String getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(String taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public String getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(String taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
	}

	public String getContactAddrCountry() {
		return contactAddrCountry;
	}

	public void setContactAddrCountry(String contactAddrCountry) {
		this.contactAddrCountry = contactAddrCountry;
	}

	public String getContactAddrPostalCode() {
		return contactAddrPostalCode;
	}

	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

}
