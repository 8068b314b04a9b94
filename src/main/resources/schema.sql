-- The tables the server reads, only the columns it reads, and the field table's rows.
-- Run on every first connection (IMEnv.getDB), so every statement must be repeatable.

-- The worklist (setting STUDYTBL): one row per study. Dcstudy_D is the deleted flag ('no' =
-- present), CHGD the changed flag ('yes' = changed), OHUB the owner hub device, FLDR the folder
-- a study was moved to (empty = none), AGROUP the access group whose users have the study in
-- their worklist (null = every user's).
CREATE TABLE IF NOT EXISTS Dcstudy (
    STYIUID VARCHAR PRIMARY KEY,
    PNAME VARCHAR,
    PID VARCHAR,
    PSEX VARCHAR,
    PBDATE VARCHAR,
    ACCNO VARCHAR,
    THEDATE VARCHAR,
    THETIME VARCHAR,
    MODALITY VARCHAR,
    BODYPART VARCHAR,
    STYDESCR VARCHAR,
    REFPHNAME VARCHAR,
    RDPHNAME VARCHAR,
    MAINST INT DEFAULT 0,
    PSTYIUID VARCHAR,
    SRCSTUDY VARCHAR,
    NUMOFOBJ INT DEFAULT 0,
    NUMOFIMG INT DEFAULT 0,
    ETAG VARCHAR,
    Dcstudy_D VARCHAR DEFAULT 'no',
    CHGD VARCHAR,
    OHUB VARCHAR,
    FLDR VARCHAR,
    AGROUP VARCHAR
);

-- The objects (images) of the studies.
CREATE TABLE IF NOT EXISTS Dcobject (
    SOPIUID VARCHAR PRIMARY KEY,
    STYIUID VARCHAR,
    SERIUID VARCHAR,
    ODATE VARCHAR,
    OTIME VARCHAR,
    IROWS INT,
    ICOLUMNS INT
);

-- The archive table (setting ARCHIVETBL): studies at other locations. RSRC is the location:
-- '@<device>' for a device's archive, '<qrserver>@<device>' for a Quick Retrieve server.
CREATE TABLE IF NOT EXISTS Dcarchive (
    STYIUID VARCHAR,
    PNAME VARCHAR,
    PID VARCHAR,
    ACCNO VARCHAR,
    THEDATE VARCHAR,
    THETIME VARCHAR,
    MODALITY VARCHAR,
    BODYPART VARCHAR,
    STYDESCR VARCHAR,
    RSRC VARCHAR,
    PRIMARY KEY (STYIUID, RSRC)
);

-- The access groups of the users (setting ACCESSTBL).
CREATE TABLE IF NOT EXISTS Dcaccess (
    USERNAME VARCHAR,
    AGROUP VARCHAR,
    PRIMARY KEY (USERNAME, AGROUP)
);

-- The devices this one talks to (setting TARGETTBL); TYPE: C child, P parent, ...
CREATE TABLE IF NOT EXISTS Dctarget (
    ID VARCHAR PRIMARY KEY,
    TYPE VARCHAR,
    IPADDR VARCHAR,
    VERSION INT
);

-- The services of devices (setting DEVSERVTBL), e.g. ARtv of a Quick Retrieve server.
CREATE TABLE IF NOT EXISTS Dcdevserv (
    DEVICE VARCHAR,
    SERVICE VARCHAR,
    PRIMARY KEY (DEVICE, SERVICE)
);

-- The field table: field code -> column. A code is a field of every table that has its column.
CREATE TABLE IF NOT EXISTS Dcfields (
    CODE VARCHAR PRIMARY KEY,
    DBNAME VARCHAR
);

MERGE INTO Dcfields (CODE, DBNAME) KEY (CODE) VALUES
    ('SYUI', 'STYIUID'),
    ('ACCN', 'ACCNO'),
    ('PAID', 'PID'),
    ('PANM', 'PNAME'),
    ('DATE', 'THEDATE'),
    ('MODY', 'MODALITY'),
    ('BDYP', 'BODYPART'),
    ('DSCR', 'STYDESCR'),
    ('STAT', 'MAINST'),
    ('PHRF', 'REFPHNAME'),
    ('PHRD', 'RDPHNAME'),
    ('NIMG', 'NUMOFIMG'),
    ('STDE', 'Dcstudy_D'),
    ('FLDR', 'FLDR'),
    ('OHUB', 'OHUB'),
    ('CHGD', 'CHGD'),
    ('RSRC', 'RSRC');
