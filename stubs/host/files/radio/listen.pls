[playlist]
NumberOfEntries=1
File1=http://localhost:8089/radio/stream
Version=2
