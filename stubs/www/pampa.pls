[playlist]
NumberOfEntries=2
File1=http://localhost:8089/pampa.aac
Title1=Radio Pampa
Length1=-1
File2=http://localhost:8089/pampa-backup.aac
Version=2
