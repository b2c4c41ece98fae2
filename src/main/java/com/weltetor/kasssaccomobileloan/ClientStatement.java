package com.weltetor.kasssaccomobileloan;

/**
 * One statement line. Every value is kept as the string received. The statement screen sums debit
 * and credit into the balance, counting a value that is not a number as 0.
 */
public class ClientStatement {
    private String ctid, ctdate, remarks, trancode, trantype, debit, credit ;

    /**
     * The final Balance row reuses this type, with the balance in debit, the value the row shows,
     * and empty strings elsewhere.
     */
    public ClientStatement(String ctid, String ctdate, String remarks, String trancode, String trantype, String debit, String credit) {
        this.ctid = ctid;
        this.ctdate = ctdate;
        this.remarks = remarks;
        this.trancode = trancode;
        this.trantype = trantype;
        this.debit = debit;
        this.credit = credit;
    }

    public String getCtid() {
        return ctid;
    }

    public void setCtid(String ctid) {
        this.ctid = ctid;
    }

    public String getCtdate() {
        return ctdate;
    }

    public void setCtdate(String ctdate) {
        this.ctdate = ctdate;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getTrancode() {
        return trancode;
    }

    public void setTrancode(String trancode) {
        this.trancode = trancode;
    }

    public String getTrantype() {
        return trantype;
    }

    public void setTrantype(String trantype) {
        this.trantype = trantype;
    }

    public String getDebit() {
        return debit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }
}
