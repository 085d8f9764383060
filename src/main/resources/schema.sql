-- H2 schema of the tables the code's SQL uses. No data.

-- Host counters (CountWork): names usrlog, pty.
CREATE TABLE cnt (
  nam VARCHAR(40) PRIMARY KEY,
  val INT
);

-- Login (DatabaseLoginContext).
CREATE TABLE usr (
  inr VARCHAR(8) PRIMARY KEY,
  nam VARCHAR NOT NULL,
  pwd VARCHAR(64),
  fltcnt INT,
  sta VARCHAR(1),
  lstpwddat DATE,
  lstfltdattim TIMESTAMP,
  lstdattim TIMESTAMP
);

CREATE TABLE frm (
  inr VARCHAR(8) PRIMARY KEY,
  pntinr VARCHAR(8),
  frm VARCHAR,
  dsp VARCHAR,
  typ VARCHAR(1),
  flg VARCHAR(1)
);

CREATE TABLE rol (
  inr VARCHAR(8) PRIMARY KEY
);

CREATE TABLE url (
  rolinr VARCHAR(8) NOT NULL,
  usrinr VARCHAR(8) NOT NULL,
  PRIMARY KEY (rolinr, usrinr)
);

CREATE TABLE frr (
  objtyp VARCHAR(3) NOT NULL,
  objinr VARCHAR(8) NOT NULL,
  frminr VARCHAR(8) NOT NULL,
  typ VARCHAR(1),
  PRIMARY KEY (objtyp, objinr, frminr)
);

-- Login log: INSERT INTO usrlog VALUES (inr, user name, 'LOGIN', status S/E, time).
CREATE TABLE usrlog (
  inr VARCHAR(8) PRIMARY KEY,
  usrnam VARCHAR,
  act VARCHAR(10),
  sta VARCHAR(1),
  dattim TIMESTAMP
);

-- BIC directory (JDBCUtil, BankImporter): INR is F plus 7 digits, EXTKEY the BIC.
CREATE TABLE ADR (
  INR VARCHAR(8) PRIMARY KEY,
  ADR VARCHAR,
  CNT VARCHAR,
  EXTKEY VARCHAR(11)
);

CREATE TABLE PTY (
  INR VARCHAR(8) PRIMARY KEY,
  NAM VARCHAR(100),
  ENGNAM VARCHAR(100),
  STATUS VARCHAR(1),
  EXTKEY VARCHAR(11),
  PTYTYP VARCHAR(1)
);

CREATE TABLE PTA (
  INR VARCHAR(8) PRIMARY KEY,
  NAM VARCHAR(80),
  PTYINR VARCHAR(8),
  PTYEXTKEY VARCHAR(11)
);

-- SWIFT message fields (swift/MessageReader, ParseMsg); mty as "MT 103" or "MTn950".
CREATE TABLE mfd (
  inr INT PRIMARY KEY,
  tag VARCHAR,
  fldnam VARCHAR,
  sta VARCHAR,
  cyc VARCHAR,
  mty VARCHAR,
  tno INT,
  midnam VARCHAR,
  msgdsp VARCHAR
);

-- SWIFT field formats (swift/MessageReader reads ptn, adj, desptn, edtptn; ExlImp writes inr, tag, ptn, dsp).
CREATE TABLE tfi (
  inr VARCHAR(8) PRIMARY KEY,
  tag VARCHAR,
  ptn VARCHAR,
  adj VARCHAR,
  desptn VARCHAR,
  edtptn VARCHAR,
  dsp VARCHAR
);
