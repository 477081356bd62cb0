/*
 * A callback request record, filled whole through its constructor.
 */
package ru.weldelia.casacurata.data.model;

// Запись task_recall/<id>: просьба перезвонить
public class TaskForRecall {
    public String phone;
    public String card_number;
    public String date;
    public boolean done;

    /**
     * All four fields are set at once; date is kept as whatever string the caller passes.
     */
    public TaskForRecall(String phone, String card_number, String date, boolean done) {
        this.phone = phone;
        this.card_number = card_number;
        this.date = date;
        this.done = done;
    }
}
